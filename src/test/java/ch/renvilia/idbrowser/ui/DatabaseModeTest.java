/*
 * Drives database mode through the real activities on a fresh copy of the sample catalog for each
 * test. A test logs in with the open-database button and follows each started intent into the next
 * screen: the list of properties or folders, the grid of one property or folder, and the image
 * pager. Rows, thumbnails and images load in the background, so every step waits with waitFor
 * until the expected views appear. Names, counts, sizes and coordinates are those of the catalog's
 * SQL scripts; some tests change the catalog first, such as a read-only copy or 40 extra images.
 */
package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.Screens.clickRow;
import static ch.renvilia.idbrowser.ui.Screens.key;
import static ch.renvilia.idbrowser.ui.Screens.names;
import static ch.renvilia.idbrowser.ui.Screens.row;
import static ch.renvilia.idbrowser.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Database mode through the real activities, on the sample catalog of stubs/catalog. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseModeTest {

    /**
     * The rule deletes the temporary folder, with the databases built in it, after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IDBrowserApplication app;
    private TestCatalog catalog;

    @Before
    public void setUp() throws Exception {
        app = (IDBrowserApplication) RuntimeEnvironment.getApplication();
        // A new build for every test keeps catalog changes made by one test out of the next.
        catalog = TestCatalog.build(tmp.getRoot());
    }

    @Test
    public void loginOpensBothDatabases() {
        Intent next = login(catalog.mainDb.getPath());
        assertEquals(ListImagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Mode.Database, app.getMode());
        // The application keeps both database paths after a successful login.
        assertEquals(catalog.mainDb.getPath(), app.getMainDatabaseLocation());
        assertEquals(catalog.thumbsDb.getPath(), app.getThumbsDatabaseLocation());
    }

    @Test
    public void loginToastsForEmptyPathBrokenFileAndReadOnlyFile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View open = login.findViewById(R.id.login_button_opendatabase);
        open.performClick();
        // An empty path is refused at once with a toast.
        assertEquals(login.getString(R.string.hint_please_set_database_path), ShadowToast.getTextOfLatestToast());

        File broken = tmp.newFile("broken.db");
        // The text is not SQLite, so opening it fails with the general open-error toast.
        Files.write(broken.toPath(), "this is no database, just text long enough to fill a header".getBytes());
        File readOnly = new File(tmp.getRoot(), "readonly.db");
        Files.copy(catalog.mainDb.toPath(), readOnly.toPath());
        // The copy is patched while it can still be written; setReadOnly below also makes it
        // read-only for the file system.
        try (RandomAccessFile f = new RandomAccessFile(readOnly, "rw")) {
            f.seek(18);  // SQLite file format: a write version above 2 makes the file read-only
            f.write(3);
        }
        readOnly.setReadOnly();
        ((EditText) login.findViewById(R.id.login_edittext_thumbsdatabase)).setText(catalog.thumbsDb.getPath());
        String[][] cases = {{broken.getPath(), login.getString(R.string.toast_error_opening_database)},
                {readOnly.getPath(), login.getString(R.string.toast_error_database_read_only)}};
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.login_edittext_maindatabase)).setText(c[0]);
            open.performClick();
            // showedToast looks at every toast shown, not only the latest, so the check holds even
            // if the background open shows more toasts later.
            waitFor(() -> ShadowToast.showedToast(c[1]));
        }
        // No case may have started the list.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(ListImagesActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void browsePropertiesDownAndBackUp() {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        assertEquals(List.of("People", "Places"), names(rv));
        // The top-level rows are People and Places, each with an 8x8 thumbnail from thumbs.db.
        assertThumbnail(row(rv, "People"), R.id.list_images_pictureitem_imageview, 8, 8);

        // The subdirectory button goes down one level, while a click on the row itself opens the
        // grid, as gridIntent does.
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).equals(List.of("Alex", "Anna", "Bob", "Family")));
        // Anna's count of 3 matches the three images of her grid.
        assertEquals("3", ((TextView) row(rv, "Anna").findViewById(R.id.list_images_pictureitem_imagecount)).getText().toString());
        // The button shows only for a property with children: Family has Kids and Bob has none;
        // INVISIBLE still keeps its space in the row.
        assertEquals(View.VISIBLE, row(rv, "Family").findViewById(R.id.list_images_pictureitem_subdirbutton).getVisibility());
        assertEquals(View.INVISIBLE, row(rv, "Bob").findViewById(R.id.list_images_pictureitem_subdirbutton).getVisibility());
        assertThumbnail(row(rv, "Anna"), R.id.list_images_pictureitem_imageview, 8, 8);

        clickRow(rv, "Family", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).equals(List.of("Kids")));

        // Back goes up one level each time; at the top level it finishes the activity.
        list.onBackPressed();
        waitFor(() -> names(rv).equals(List.of("Alex", "Anna", "Bob", "Family")));
        list.onBackPressed();
        waitFor(() -> names(rv).equals(List.of("People", "Places")));
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void browseFoldersWithSpinnerAndColourKeys() {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        ((Spinner) list.findViewById(R.id.list_images_navigation_spinner)).setSelection(1);
        // The folder tree starts with the host name of the photos' network path.
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("127.0.0.1")));
        clickRow(rv, R.id.list_images_fileitem_name, "127.0.0.1", R.id.list_images_fileitem_subdirbutton);
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("photos")));
        clickRow(rv, R.id.list_images_fileitem_name, "photos", R.id.list_images_fileitem_subdirbutton);
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("holidays", "home")));
        assertEquals("3", ((TextView) row(rv, R.id.list_images_fileitem_name, "holidays")
                .findViewById(R.id.list_images_fileitem_imagecount)).getText().toString());

        // A click on a folder row opens the grid with the folder's GUID and mode 1.
        row(rv, R.id.list_images_fileitem_name, "home").performClick();
        Intent grid = shadowOf(list).getNextStartedActivity();
        assertEquals("path-home", grid.getStringExtra(GridImagesActivity.KEY_LIST_ITEM_GUID));
        assertEquals(1, grid.getIntExtra(GridImagesActivity.KEY_LIST_ITEM_MODE, -1));

        list.onBackPressed();
        // Back leaves photos for its parent level, which lists photos again.
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("photos")));
        // The red key switches to the properties at their top level, the green key to the folders
        // at theirs.
        key(list, KeyEvent.KEYCODE_PROG_RED);
        waitFor(() -> names(rv).equals(List.of("People", "Places")));
        key(list, KeyEvent.KEYCODE_PROG_GREEN);
        waitFor(() -> names(rv, R.id.list_images_fileitem_name).equals(List.of("127.0.0.1")));
    }

    /** The whole list is on screen, so each target row is already attached when its key is pressed. */
    @Test
    public void sectionKeysJumpBetweenFirstLetters() {
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).contains("Alex"));
        View alex = row(rv, "Alex");
        // Robolectric runs in touch mode, where requestFocus only works on a view that is
        // focusable in touch mode; the section keys move from the focused row.
        alex.setFocusableInTouchMode(true);
        alex.requestFocus();

        // Alex, Anna, Bob, Family: the sections A, B and F
        int[] keys = {KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_UP};
        // Page down moves to the first row of the next section, page up to the first row of the
        // previous one: from Family, page up reaches Bob and then Alex.
        String[] expected = {"Bob", "Family", "Bob", "Alex"};
        for (int i = 0; i < keys.length; i++) {
            key(list, keys[i]);
            String name = expected[i];
            // The name is copied into a local first, because the lambda cannot capture the
            // changing loop index.
            waitFor(() -> focusedName(rv).equals(name));
        }
    }

    @Test
    public void propertyGridShowsThumbnailsAndVideoMark() {
        GridImagesActivity grid = openGrid();
        RecyclerView rv = grid.findViewById(R.id.image_grid);
        // Anna's three images give three cells, each with a 16x12 thumbnail; only clip.mp4 shows
        // the video mark.
        waitFor(() -> rv.getChildCount() == 3);
        int videos = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View cell = rv.getChildAt(i);
            assertThumbnail(cell, R.id.grid_images_item_imageview, 16, 12);
            if (cell.findViewById(R.id.grid_images_item_video_thumb).getVisibility() == View.VISIBLE) videos++;
        }
        assertEquals(1, videos);
    }

    /** Bob's grid, turned before its load ends (Anna's list is in the file): it loads its own one image. */
    @Test
    public void gridRecreatedWhileLoadingLoadsItsOwnList() {
        RecyclerView anna = openGrid().findViewById(R.id.image_grid);
        waitFor(() -> anna.getChildCount() == 3);
        // gridIntent opens a new list for Bob in the same test.
        Intent bob = gridIntent("Bob", "prop-bob");
        List<Runnable> loads = new ArrayList<>();
        // The executor collects the AsyncTask bodies instead of running them, so Bob's load is
        // still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<GridImagesActivity> controller = Robolectric.buildActivity(GridImagesActivity.class, bob).setup();
        controller.recreate();
        // Running the queued loads after the recreate must leave the new grid with Bob's single
        // image, not Anna's three.
        loads.forEach(Runnable::run);
        RecyclerView rv = controller.get().findViewById(R.id.image_grid);
        waitFor(() -> rv.getChildCount() == 1);
    }

    /** Bob's grid with 40 more images: the page keys reach its last item, then its first again. */
    @Test
    public void gridPageKeysReachLastAndFirstItem() throws Exception {
        // Inserts 40 more images for Bob, each linked to prop-bob and one second apart, so the
        // order by date is fixed and Bob has 41 items at positions 0 to 40.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + catalog.mainDb.getAbsolutePath());
             PreparedStatement item = c.prepareStatement("INSERT INTO idCatalogItem (GUID, FileName, idFileType, PathGUID, "
                     + "idHasRecipe, DateTimeStamp) VALUES (?, 'dinner.jpg', 'JPG', 'path-home', 0, ?)");
             PreparedStatement definition = c.prepareStatement("INSERT INTO idCatalogItemDefinition VALUES ('prop-bob', ?)")) {
            for (int i = 0; i < 40; i++) {
                item.setString(1, "img-more" + i);
                item.setString(2, String.format("2021-01-01 00:00:%02d", i));
                item.executeUpdate();
                definition.setString(1, "img-more" + i);
                definition.executeUpdate();
            }
        }
        GridImagesActivity grid = openGrid("Bob", "prop-bob");
        RecyclerView rv = grid.findViewById(R.id.image_grid);
        waitFor(() -> rv.getChildCount() > 0);
        int[] keys = {KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_UP};
        // 40 is the last of the 41 positions and 0 the first.
        int[] ends = {40, 0};
        for (int k = 0; k < keys.length; k++) {
            // Keeps pressing until the target position is wholly on screen; each press must change
            // the visible positions, or waitFor times out.
            while (!shownPositions(rv).contains(ends[k])) {
                List<Integer> before = shownPositions(rv);
                key(grid, keys[k]);
                waitFor(() -> !shownPositions(rv).equals(before));
            }
        }
    }

    @Test
    public void imageViewShowsRecipeMediumOrSmallThumbnail() {
        ImageViewActivity view = openImage();
        ViewGroup pager = view.findViewById(R.id.image_view_viewPager);
        // The pager builds the current page and one neighbour on each side, so opening the middle
        // image gives three children.
        waitFor(() -> pager.getChildCount() == 3);
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap b = bitmap(((ImageView) pager.getChildAt(i).findViewById(R.id.image_view_item_touchimageview)).getDrawable());
            sizes.add(b.getWidth() + "x" + b.getHeight());
        }
        // Sorting removes any dependence on the order of the pager's children.
        sizes.sort(null);
        // mountain has a recipe (R 48x36), beach a medium thumbnail (M 40x30), the video only T (16x12)
        assertEquals(List.of("16x12", "40x30", "48x36"), sizes);
    }

    @Test
    public void detailsDialogAndMaps() {
        ImageViewActivity view = openImage();
        assertEquals("mountain.jpg", view.getTitle().toString());

        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnShowImageDetails));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.image_view_details_dialog_text)).getText().toString();
        for (String part : new String[]{"img-mountain", "Mountain", "1017 bytes", "JPG", "64x48", "Rating: 5",
                "Jul 15 08:05:00", "Latitude: 90.0", "Creator: John Doe"}) {
            assertTrue(text, text.contains(part));
        }

        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnOpenGoogleMaps));
        // For mountain.jpg, the maps item shows the no-GPS toast and starts nothing.
        assertEquals(view.getString(R.string.toast_no_gps_data), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(view).getNextStartedActivity());

        // the grid lists by date, oldest first: beach.jpg, mountain.jpg, clip.mp4
        ((ViewPager) view.findViewById(R.id.image_view_viewPager)).setCurrentItem(0);
        waitFor(() -> view.getTitle().toString().equals("beach.jpg"));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.btnOpenGoogleMaps));
        Intent maps = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI carries the coordinates with six decimals, zoom 23, and the same point as
        // the query.
        assertEquals("geo:46.948000,7.447400?z=23&q=46.948000,7.447400", maps.getDataString());
    }

    // --- the steps a user takes, each through the activity that offers it ---

    private Intent login(String mainDb) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_maindatabase)).setText(mainDb);
        ((EditText) login.findViewById(R.id.login_edittext_thumbsdatabase)).setText(catalog.thumbsDb.getPath());
        login.findViewById(R.id.login_button_opendatabase).performClick();
        // peek leaves the intent in the queue, so the next line can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private ListImagesActivity openList() {
        ListImagesActivity list = Robolectric.buildActivity(ListImagesActivity.class, login(catalog.mainDb.getPath())).setup().get();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        // The list is returned only once its first rows are attached.
        waitFor(() -> rv.getChildCount() > 0);
        return list;
    }

    /** Opens the grid of the property People / Anna: beach.jpg, mountain.jpg and clip.mp4. */
    private GridImagesActivity openGrid() {
        return openGrid("Anna", "prop-anna");
    }

    private GridImagesActivity openGrid(String person, String guid) {
        return Robolectric.buildActivity(GridImagesActivity.class, gridIntent(person, guid)).setup().get();
    }

    private Intent gridIntent(String person, String guid) {
        // Walks list, People and then the person's row, and checks the GUID of the grid intent
        // that the click starts.
        ListImagesActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.list_images_listview);
        clickRow(rv, "People", R.id.list_images_pictureitem_subdirbutton);
        waitFor(() -> names(rv).contains(person));
        row(rv, person).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(guid, intent.getStringExtra(GridImagesActivity.KEY_LIST_ITEM_GUID));
        return intent;
    }

    /** Opens the middle image of Anna's grid, mountain.jpg, so both neighbours are built too. */
    private ImageViewActivity openImage() {
        GridImagesActivity grid = openGrid();
        RecyclerView rv = grid.findViewById(R.id.image_grid);
        waitFor(() -> rv.getChildCount() == 3);
        // Child 1 is the middle cell, mountain.jpg.
        rv.getChildAt(1).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // The title is set once the pager shows the opened image.
        waitFor(() -> view.getTitle() != null && view.getTitle().toString().equals("mountain.jpg"));
        return view;
    }

    // --- helpers ---

    /** The adapter positions of the grid cells that lie wholly on screen. */
    private static List<Integer> shownPositions(RecyclerView rv) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View cell = rv.getChildAt(i);
            if (cell.getTop() >= 0 && cell.getBottom() <= rv.getHeight()) positions.add(rv.getChildAdapterPosition(cell));
        }
        return positions;
    }

    private static String focusedName(RecyclerView rv) {
        // An empty name when nothing is focused lets the equals check keep waiting instead of
        // throwing.
        View focused = rv.getLayoutManager().getFocusedChild();
        return focused == null ? "" : ((TextView) focused.findViewById(R.id.list_images_pictureitem_name)).getText().toString();
    }

    /** Waits until the thumbnail task has put a bitmap of the given size into the row's image view. */
    private static void assertThumbnail(View row, int imageId, int width, int height) {
        ImageView image = row.findViewById(imageId);
        // A TransitionDrawable in the view means the loaded bitmap has replaced what was shown
        // before.
        waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        Bitmap b = bitmap(image.getDrawable());
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
    }

    private static Bitmap bitmap(Drawable d) {
        // Layer 1 of the transition is the drawable it fades to, the loaded bitmap.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        return ((BitmapDrawable) d).getBitmap();
    }
}
