package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.Screens.clickOk;
import static ch.renvilia.idbrowser.ui.Screens.clickRow;
import static ch.renvilia.idbrowser.ui.Screens.idle;
import static ch.renvilia.idbrowser.ui.Screens.names;
import static ch.renvilia.idbrowser.ui.Screens.row;
import static ch.renvilia.idbrowser.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;
import ch.renvilia.idbrowser.preferences.PrefStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CatalogWebService;

/** Webservice mode through the real activities, against the catalog web service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebserviceModeTest {

    /**
     * Holds the catalog's files, and the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IDBrowserApplication app;
    private TestCatalog catalog;
    private CatalogWebService server;

    @Before
    public void setUp() throws Exception {
        app = (IDBrowserApplication) RuntimeEnvironment.getApplication();
        catalog = TestCatalog.build(tmp.getRoot());
        // The server serves both databases and the photo folder of this test's catalog.
        server = CatalogWebService.start(catalog.mainDb, catalog.thumbsDb, catalog.photos);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones.
        server.stop();
    }

    @Test
    public void browsePropertiesDownAndBackWithThumbnails() {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        // The top level shows the two categories, and their thumbnails must load as 8x8 bitmaps.
        waitFor(() -> names(rv).equals(List.of("People", "Places")));
        assertBitmap(row(rv, "People").findViewById(R.id.list_images_pictureitem_imageview), "8x8");

        // The subdirectory button goes down one level instead of opening a grid.
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).equals(List.of("Alex", "Anna", "Bob", "Family")));
        // Anna counts 3 images. Only Family, which has children, shows the subdirectory button;
        // Bob's button is INVISIBLE rather than GONE.
        assertEquals("3", ((TextView) row(rv, "Anna").findViewById(R.id.list_images_pictureitem_imagecount)).getText().toString());
        assertEquals(View.VISIBLE, row(rv, "Family").findViewById(R.id.list_images_pictureitem_subdirbutton).getVisibility());
        assertEquals(View.INVISIBLE, row(rv, "Bob").findViewById(R.id.list_images_pictureitem_subdirbutton).getVisibility());
        assertBitmap(row(rv, "Anna").findViewById(R.id.list_images_pictureitem_imageview), "8x8");

        // Back goes up one level to the two categories.
        list.onBackPressed();
        waitFor(() -> names(rv).equals(List.of("People", "Places")));

        // A level that fails to load leaves the shown one open to touches.
        server.stop();
        // The toast log is cleared, so only a toast from the failed load counts. Afterwards the
        // window flags ANDed with FLAG_NOT_TOUCHABLE must give 0.
        ShadowToast.reset();
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void browseFoldersAndFolderGridWithThumbnails() {
        // Kept as a controller, so the same activity can be saved and recreated.
        ActivityController<ListImagesActivity> controller = Robolectric.buildActivity(ListImagesActivity.class, login()).setup();
        RecyclerView properties = controller.get().findViewById(R.id.list_images_listview);
        waitFor(() -> properties.getChildCount() > 0);
        // Turned while the server still holds the folders back: the new screen loads them.
        synchronized (server) {
            ((Spinner) controller.get().findViewById(R.id.list_images_navigation_spinner)).setSelection(1);
            idle();
            // The instance state is saved inside the synchronized block, and recreate runs only
            // after the lock is released.
            controller.saveInstanceState(new Bundle());
        }
        ListImagesActivity list = controller.recreate().get();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        // Folders open one level at a time, first the host and then the share. Each wait expects
        // exactly that one name before its subdirectory button is clicked.
        for (String folder : new String[]{"127.0.0.1", "photos"}) {
            waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of(folder)));
            clickRow(rv, R.id.list_images_fileitem_name, folder, R.id.list_images_fileitem_subdirbutton);
        }
        // Under the share the app must list the catalog's two folders, and holidays must show 3
        // images.
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("holidays", "home")));
        assertEquals("3", ((TextView) row(rv, R.id.list_images_fileitem_name, "holidays")
                .findViewById(R.id.list_images_fileitem_imagecount)).getText().toString());

        // A click on the row itself, not on its subdirectory button, starts the folder's grid with
        // the path GUID as the item GUID.
        row(rv, R.id.list_images_fileitem_name, "holidays").performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("path-holidays", intent.getStringExtra(GridImagesActivity.KEY_LIST_ITEM_GUID));
        assertGrid(intent, 3);
    }

    @Test
    public void propertyGridWithSubitemsAfterYes() {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        waitFor(() -> names(rv).contains("Places"));
        // Places holds no image itself; its sub-properties hold beach.jpg and mountain.jpg
        row(rv, "Places").performClick();
        // The dialog asks whether to load sub-items. OK must start the grid with
        // KEY_INCLUDE_SUBITEMS set to true, and the grid then shows 2 images.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.listimages_loadsubitemsdialog_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickOk(dialog);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(GridImagesActivity.KEY_INCLUDE_SUBITEMS, false));
        assertGrid(intent, 2);
    }

    @Test
    public void imageViewThumbnailFullSizeDetailsAndMaps() throws Exception {
        // The fullscreen size limits are stored as strings before the viewer opens, so the
        // full-size request uses them.
        PrefStore.setFullscreenImageWidth(app, "320");
        PrefStore.setFullscreenImageHeight(app, "200");
        ImageViewActivity view = openImage();
        ImageView image = currentImage(view);
        // the medium thumbnail of beach.jpg is 40x30
        assertBitmap(image, "40x30");

        // the 64x48 photo, scaled on the server to fit 320x200
        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnFullsize));
        // The photo is 64x48 and the box is 320x200. Width allows a factor of 5 and height 200/48,
        // about 4.17, so the smaller factor wins and the width becomes about 266.7, shown as 267.
        waitFor(() -> size(image).equals("267x200"));

        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnShowImageDetails));
        // The details dialog appears only after its request completes, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.image_view_details_dialog_text)).getText().toString();
        // Each expected part must appear somewhere in the details text, which also serves as the
        // failure message.
        for (String part : new String[]{"img-beach", "Beach", "1054", "JPG", "64x48", "Creator: Jane Doe", "City: Bern"}) {
            assertTrue(text, text.contains(part));
        }

        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnOpenGoogleMaps));
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent maps = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI carries both coordinates with six decimals, once as the position and once as
        // the query, with zoom 23.
        assertEquals("geo:46.948000,7.447400?z=23&q=46.948000,7.447400", maps.getDataString());
    }

    @Test
    public void imagePropertiesAddThroughSearchAndDeleteChecked() throws Exception {
        // A property is inserted straight under cat-people, so that the add dialog's search has a
        // match to find.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + catalog.mainDb);
             PreparedStatement st = c.prepareStatement("INSERT INTO idProp (GUID, PropName, ParentGUID) VALUES (?, ?, ?)")) {
            st.setString(1, "prop-bob-senior");
            st.setString(2, "Bob Senior");
            st.setString(3, "cat-people");
            st.executeUpdate();
        }
        ImageViewActivity view = openImage();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnEditImageProperties));
        ActivityController<ImagePropertiesActivity> controller = Robolectric.buildActivity(ImagePropertiesActivity.class,
                shadowOf(view).getNextStartedActivity()).setup();
        ImagePropertiesActivity props = controller.get();
        ListView listView = props.findViewById(R.id.list_image_properties_listview);
        // beach.jpg's own properties are listed in name order. The path column joins the levels of
        // the hierarchy with ::.
        waitFor(() -> properties(listView).equals(List.of("Anna", "Bern", "Europe", "Switzerland")));
        assertTrue(names(listView, R.id.list_image_properties_item_fullrecursivepath).contains("Places::Europe::Switzerland::Bern"));

        props.onOptionsItemSelected(new RoboMenuItem(R.id.btnAddImageProperty));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.image_property_dialog_txtsearch)).setText("Bob Senior");
        dialog.findViewById(R.id.image_property_dialog_btnsearch).performClick();
        ListView results = dialog.findViewById(R.id.image_property_dialog_resultlist);
        waitFor(() -> properties(results).equals(List.of("Bob Senior")));
        // Picking the only result and pressing OK links it to the image. The database must then
        // hold five definitions for img-beach, sorted by GUID.
        results.performItemClick(results.getChildAt(0), 0, 0);
        clickOk(dialog);
        waitFor(() -> properties(listView).equals(List.of("Anna", "Bern", "Bob Senior", "Europe", "Switzerland")));
        assertEquals(List.of("prop-anna", "prop-bern", "prop-bob-senior", "prop-europe", "prop-swiss"), definitions("img-beach"));

        // Turned: the list comes back from the saved state, and its checked row is deleted.
        ImagePropertiesActivity turned = controller.recreate().get();
        ListView turnedView = turned.findViewById(R.id.list_image_properties_listview);
        waitFor(() -> properties(turnedView).size() == 5);
        // A click in the restored list checks its first row, Anna. clickActionModeDelete then
        // presses the delete action, and Anna's definition must be gone.
        turnedView.performItemClick(turnedView.getChildAt(0), 0, 0);
        clickActionModeDelete(turned);
        waitFor(() -> properties(turnedView).equals(List.of("Bern", "Bob Senior", "Europe", "Switzerland")));
        assertEquals(List.of("prop-bern", "prop-bob-senior", "prop-europe", "prop-swiss"), definitions("img-beach"));
    }

    @Test
    public void newImagePropertyAppearsAfterReload() throws Exception {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        waitFor(() -> names(rv).contains("People"));
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).equals(List.of("Alex", "Anna", "Bob", "Family")));

        // The new property is created at the level shown, People, so the database must record
        // cat-people as its parent.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.btnNewImageProperty));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_image_property_dialog_txtpropertyname)).setText("Carla Maria");
        clickOk(dialog);
        // The list reloads with the new name in sorted place, between Bob and Family.
        waitFor(() -> names(rv).equals(List.of("Alex", "Anna", "Bob", "Carla Maria", "Family")));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + catalog.mainDb);
             PreparedStatement st = c.prepareStatement("SELECT ParentGUID FROM idProp WHERE PropName = ?")) {
            st.setString(1, "Carla Maria");
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("cat-people", rs.getString(1));
            }
        }
        // Back must show the top level unchanged, without the new property.
        list.onBackPressed();
        waitFor(() -> names(rv).equals(List.of("People", "Places")));
    }

    @Test
    public void failedRequestToasts() {
        // The login intent is taken while the server still runs. Stopping the server before the
        // list opens makes the first request fail, and the toast shows the network error string
        // filled with "network error".
        Intent intent = login();
        server.stop();
        Robolectric.buildActivity(ListImagesActivity.class, intent).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_error_network, "network error"), ShadowToast.getTextOfLatestToast());
    }

    // --- the steps a user takes, each through the activity that offers it ---

    private Intent login() {
        // Only the server URL is filled in. The click must switch the application to webservice
        // mode, and the intent it starts is returned to build the next activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_serverurl)).setText(server.url());
        login.findViewById(R.id.login_button_login).performClick();
        assertEquals(Mode.Webservice, app.getMode());
        return shadowOf(login).getNextStartedActivity();
    }

    private ListImagesActivity openList() {
        ListImagesActivity list = Robolectric.buildActivity(ListImagesActivity.class, login()).setup().get();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        // Returns once the first rows are attached.
        waitFor(() -> rv.getChildCount() > 0);
        return list;
    }

    /** Opens the grid of the intent; it shows the given number of images, each with its 16x12 thumbnail. */
    private GridImagesActivity assertGrid(Intent intent, int count) {
        // Waits until exactly count children are attached, so all count cells must be laid out at
        // once. Each cell's thumbnail must be 16x12.
        GridImagesActivity grid = Robolectric.buildActivity(GridImagesActivity.class, intent).setup().get();
        RecyclerView rv = grid.findViewById(R.id.image_grid);
        waitFor(() -> rv.getChildCount() == count);
        for (int i = 0; i < count; i++) {
            assertBitmap(rv.getChildAt(i).findViewById(R.id.grid_images_item_imageview), "16x12");
        }
        return grid;
    }

    /** Opens beach.jpg, the first image of Anna's grid (oldest first). */
    private ImageViewActivity openImage() {
        // Goes from the top level to People, then Anna's grid of 3, then its first cell. A title
        // of beach.jpg marks the viewer as loaded.
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        waitFor(() -> names(rv).contains("People"));
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).contains("Anna"));
        row(rv, "Anna").performClick();
        GridImagesActivity grid = assertGrid(shadowOf(list).getNextStartedActivity(), 3);
        ((RecyclerView) grid.findViewById(R.id.image_grid)).getChildAt(0).performClick();
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        waitFor(() -> view.getTitle() != null && view.getTitle().toString().equals("beach.jpg"));
        return view;
    }

    private static void clickActionModeDelete(ImagePropertiesActivity props) {
        // Searched from the decor view, so views outside the content area are found too. The test
        // fails when the action is absent.
        View item = props.getWindow().getDecorView().findViewById(R.id.btnDeleteImageProperty);
        if (item == null) fail("no delete action in the action mode");
        item.performClick();
    }

    private List<String> definitions(String itemGuid) throws Exception {
        // The GUIDs are sorted, so comparisons do not depend on insertion order.
        List<String> guids = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + catalog.mainDb);
             PreparedStatement st = c.prepareStatement("SELECT GUID FROM idCatalogItemDefinition WHERE CatalogItemGUID = ? ORDER BY GUID")) {
            st.setString(1, itemGuid);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) guids.add(rs.getString(1));
            }
        }
        return guids;
    }

    // --- helpers ---

    private static ImageView currentImage(ImageViewActivity view) {
        ViewGroup pager = view.findViewById(R.id.image_view_viewPager);
        // Waits for the pager to create a page, then takes child 0 as the one shown.
        waitFor(() -> pager.getChildCount() > 0);
        return pager.getChildAt(0).findViewById(R.id.image_view_item_touchimageview);
    }

    private static List<String> properties(ListView list) {
        return names(list, R.id.list_image_properties_item_name);
    }

    private static String size(ImageView image) {
        // Returns "" until a bitmap drawable is set, so a wait on a size simply keeps polling.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return "";
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    /** Waits until AQuery has put a bitmap of the given size, loaded from the stand-in, into the view. */
    private static void assertBitmap(ImageView image, String size) {
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(size, size(image));
    }
}
