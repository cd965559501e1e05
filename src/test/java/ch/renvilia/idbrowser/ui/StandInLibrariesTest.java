/*
 * Robolectric tests that drive the app's screens in database mode over a sample catalog built
 * afresh for each test. They cover the fast scroller, the zoomable image view, video playback
 * served by a TwonkyServer instance, the file chooser and the donation screen. A test first
 * inserts rows straight into the catalog's SQLite file, then openCatalog points the application at
 * it, and pump runs the main looper until asynchronous loads appear. Gestures and keys are
 * synthetic MotionEvents and KeyEvents, and some private view fields are read by reflection.
 */
package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.Mode;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.preferences.MediaserverType;
import ch.renvilia.idbrowser.preferences.PrefStore;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.ortiz.touch.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

import standin.TwonkyServer;

/**
 * What the stand-in libraries do (stubs/java) through the app's screens, in database mode
 * with the sample catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInLibrariesTest {
    private IDBrowserApplication application;
    private TestCatalog catalog;

    @Before
    public void setUp() throws Exception {
        application = (IDBrowserApplication) RuntimeEnvironment.getApplication();
        // Rebuilt before every test, so rows inserted by one test never reach another.
        catalog = TestCatalog.build();
    }

    /** Opens the catalog as LoginActivity does after the files are chosen. */
    private void openCatalog() {
        // The handler is initialised for the main database first. Then the mode and both database
        // paths are recorded on the application, where activities built afterwards read them.
        DatabaseHandler.getInstance(application, catalog.mainDb.getPath()).init(application.getResources());
        application.setMode(Mode.Database);
        application.setMainDatabaseLocation(catalog.mainDb.getPath());
        application.setThumbsDatabaseLocation(catalog.thumbsDb.getPath());
    }

    /**
     * Each varargs element is an Object[] holding one row's parameters, bound to the ? marks in
     * order at index i + 1 because JDBC counts from 1. One prepared statement runs once per row on
     * a single connection, so 24 rows mean 24 updates.
     */
    private void insert(String sql, Object... rows) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + catalog.mainDb.getPath());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object row : rows) {
                Object[] values = (Object[]) row;
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                statement.executeUpdate();
            }
        }
    }

    /**
     * Unlike Screens.waitFor, this only runs queued looper tasks without moving the clock, and it
     * does not fail on timeout. The final idle runs whatever the last check left queued, and the
     * callers assert afterwards.
     */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0. The event is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Drags the fast scroller's handle to the bottom of its track and returns the bubble. */
    private static TextView dragToBottom(FastScroller scroller) {
        // The code takes child 1 as the handle and child 0 as the bubble. x is the handle's
        // horizontal centre, for example left 10 and width 20 give 20, so both touches hit it.
        View handle = scroller.getChildAt(1);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // Pressing at y 0 and moving to the full height carries the handle to the end of its
        // track. No ACTION_UP is sent, so the bubble is still showing when it is returned.
        touch(scroller, MotionEvent.ACTION_DOWN, x, 0);
        touch(scroller, MotionEvent.ACTION_MOVE, x, scroller.getHeight());
        return (TextView) scroller.getChildAt(0);
    }

    @Test
    public void propertyListFastScrollerScrollsToSection() throws Exception {
        // Inserts 24 categories with the letters C to Z ('C' + 23 is 'Z'), named like "C
        // category". With the catalog's own entries, the list is expected to reach 26 items.
        Object[] rows = new Object[24];
        for (int i = 0; i < rows.length; i++) {
            char letter = (char) ('C' + i);
            rows[i] = new Object[]{"cat-" + letter, letter + " category"};
        }
        insert("INSERT INTO idPropCategory (GUID, CategoryName) VALUES (?, ?)", rows);
        openCatalog();
        ListImagesActivity activity = Robolectric.buildActivity(ListImagesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_images_listview);
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 26);
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        // The list must start at its top, so the drag is what scrolls it.
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());

        FastScroller scroller = activity.findViewById(R.id.fastscroll);
        TextView bubble = dragToBottom(scroller);
        // After the drag the last item, index 25, is visible and the top has scrolled away. The
        // bubble shows the section letter of that last row.
        assertEquals(25, layoutManager.findLastVisibleItemPosition());
        assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Z", bubble.getText().toString());

        // Lifting the finger hides the bubble again.
        touch(scroller, MotionEvent.ACTION_UP, 0, scroller.getHeight());
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    /** Opens the grid of the property "Anna" (beach, mountain and clip), with extra images. */
    private GridImagesActivity openGrid(int extraImages) throws Exception {
        // Each extra image gets its own GUID, file name and minute stamp: 10:00, 10:01 and so on,
        // up to 10:59 for 60 extras. All sit in path-home and are linked to prop-anna, so the grid
        // holds 3 + extraImages cells.
        Object[] items = new Object[extraImages];
        Object[] definitions = new Object[extraImages];
        for (int i = 0; i < extraImages; i++) {
            items[i] = new Object[]{"img-extra" + i, "extra" + i + ".jpg", String.format("2018-01-01 10:%02d:00", i)};
            definitions[i] = new Object[]{"img-extra" + i};
        }
        insert("INSERT INTO idCatalogItem (GUID, FileName, idFileType, PathGUID, idHasRecipe, DateTimeStamp) VALUES (?, ?, 'JPG', 'path-home', 0, ?)", items);
        insert("INSERT INTO idCatalogItemDefinition VALUES ('prop-anna', ?)", definitions);
        openCatalog();
        Intent intent = new Intent(application, GridImagesActivity.class)
                .putExtra(GridImagesActivity.KEY_LIST_ITEM_GUID, "prop-anna")
                .putExtra(GridImagesActivity.KEY_LIST_ITEM_NAME, "Anna");
        GridImagesActivity activity = Robolectric.buildActivity(GridImagesActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.image_grid);
        pump(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 + extraImages);
        return activity;
    }

    @Test
    public void gridFastScrollerScrollsToEnd() throws Exception {
        // 60 extras plus Anna's 3 images make 63 cells, so the last position is 62.
        GridImagesActivity activity = openGrid(60);
        RecyclerView grid = activity.findViewById(R.id.image_grid);
        LinearLayoutManager layoutManager = (LinearLayoutManager) grid.getLayoutManager();
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());

        FastScroller scroller = activity.findViewById(R.id.fastscroll);
        dragToBottom(scroller);
        // Here the finger is lifted before the checks, so the scroll position is taken after the
        // gesture ends.
        touch(scroller, MotionEvent.ACTION_UP, 0, scroller.getHeight());
        assertEquals(62, layoutManager.findLastVisibleItemPosition());
        assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);
    }

    /** Opens ImageViewActivity on a file of the grid of "Anna", as a tap on its cell does. */
    private ImageViewActivity openImage(String fileName) throws Exception {
        GridImagesActivity grid = openGrid(0);
        RecyclerView view = grid.findViewById(R.id.image_grid);
        GridImagesActivity.GridImagesRecyclerViewAdapter adapter = (GridImagesActivity.GridImagesRecyclerViewAdapter) view.getAdapter();
        int position = 0;
        // Walks the adapter's items until one has the wanted file name.
        while (!adapter.getItem(position).getFileName().equals(fileName)) {
            position++;
        }
        // The holder exists only for a cell that is laid out. Robolectric records the intent the
        // click starts without launching it, so the next activity is built from that intent by
        // hand.
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void key(ImageViewActivity activity, int keyCode) {
        // Sends both down and up through dispatchKeyEvent, unlike Screens.key, so the activity's
        // whole key path is used.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static float translationX(ImageView view) {
        // Copies the 3x3 image matrix into a flat array. MTRANS_X is its horizontal translation,
        // which drops as the image is panned towards its right edge.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void keysZoomPanAndZoomOutImage() throws Exception {
        ImageViewActivity activity = openImage("beach.jpg");
        // The TouchImageView on show is read from a private field of the activity.
        TouchImageView image = ReflectionHelpers.getField(activity, "currentTouchImageView");
        assertNotNull(image.getDrawable());
        assertFalse(image.isZoomed());

        // One plus key must raise the zoom to exactly 1.2. The matching minus key later returns
        // the zoom to the view's minimum.
        key(activity, KeyEvent.KEYCODE_PLUS);
        assertTrue(image.isZoomed());
        assertEquals(1.2f, image.getCurrentZoom(), 1e-4);
        float centred = translationX(image);

        // D-pad right pans the zoomed image (the pager does not page) towards its right edge.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(translationX(image) < centred);
        assertEquals(1.2f, image.getCurrentZoom(), 1e-4);

        key(activity, KeyEvent.KEYCODE_MINUS);
        assertFalse(image.isZoomed());
        assertEquals(image.getMinZoom(), image.getCurrentZoom(), 1e-4);
    }

    @Test
    public void videoPlaysPausesAndShowsDuration() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running into
        // the next test.
        TwonkyServer twonky = TwonkyServer.start(catalog.photos);
        try {
            PrefStore.setMediaServerType(application, MediaserverType.TwonkyServer);
            // The app reaches the server through this URL, built from its port and ROOT, once the
            // media server type is set to TwonkyServer.
            PrefStore.setTwonkyServerUrl(application, "http://127.0.0.1:" + twonky.getPort() + TwonkyServer.ROOT);
            ImageViewActivity activity = openImage("clip.mp4");
            View frame = ReflectionHelpers.getField(activity, "currentVideoFrameLayout");
            TextView duration = ReflectionHelpers.getField(activity, "currentVideoDuration");
            ImageView playPause = ReflectionHelpers.getField(activity, "currentVideoPlayPauseImageView");

            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            // The pattern needs a played time of 00:01 to 00:09 and then a total, for example
            // "00:03 / 00:10", so playback must have moved past zero.
            pump(() -> duration.getText().toString().matches("00:0[1-9] / \\d\\d:\\d\\d"));
            assertTrue(duration.getText().toString(), duration.getText().toString().matches("00:0[1-9] / \\d\\d:\\d\\d"));
            assertEquals(View.VISIBLE, frame.getVisibility());
            // getCreatedFromResId shows which resource the button displays: pause while the video
            // plays, play while it is paused.
            assertEquals(R.drawable.ic_action_pause_over_video, shadowOf(playPause.getDrawable()).getCreatedFromResId());

            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            pump(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play_over_video);
            assertEquals(R.drawable.ic_action_play_over_video, shadowOf(playPause.getDrawable()).getCreatedFromResId());
            // Paused, the time shown stands still.
            String shown = duration.getText().toString();
            // 600 ms of real time pass while paused. After the looper runs, the text must not have
            // changed.
            Thread.sleep(600);
            idle();
            assertEquals(shown, duration.getText().toString());
        } finally {
            twonky.stop();
        }
    }

    @Test
    public void fileChooserPutsPickedDatabaseIntoLoginField() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A copy of main.db is put in a new catalog folder under the first external files
        // directory, where the chooser will browse. mkdirs must create the folder.
        File folder = new File(activity.getExternalFilesDirs(null)[0], "catalog");
        assertTrue(folder.mkdirs());
        File picked = new File(folder, "main.db");
        Files.copy(catalog.mainDb.toPath(), picked.toPath());

        activity.findViewById(R.id.login_button_selectmaindatabase).performClick();
        // The first dialog lists storages. Clicking position 0 picks the first one, which opens
        // the chooser as the next dialog.
        AlertDialog storages = (AlertDialog) ShadowDialog.getLatestDialog();
        storages.getListView().performItemClick(null, 0, 0);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // Folders are listed with a trailing slash. Tapping the file must close the chooser and
        // fill the field with the picked file's full path.
        tap(chooser, "catalog/");
        tap(chooser, "main.db");

        assertFalse(chooser.isShowing());
        TextView field = activity.findViewById(R.id.login_edittext_maindatabase);
        assertEquals(picked.getPath(), field.getText().toString());
    }

    /** Taps the file chooser's entry with the given label. */
    private static void tap(Dialog chooser, String label) {
        // The chooser's ListView is found by walking its decor view. Entries are matched by their
        // adapter item, which must equal the label string.
        ListView list = findList((ViewGroup) chooser.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                // The click is passed with no view and an id equal to the position.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private static ListView findList(ViewGroup group) {
        // Searches depth-first in child order and returns the first ListView found, or null when
        // there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView found = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void donationFromMenuEndsUnpaid() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // clickMenuItem runs the options-menu handler. The intent it starts must name
        // DonateActivity.
        shadowOf(login).clickMenuItem(R.id.btnDonate);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), intent.getComponent().getClassName());

        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
        ViewGroup container = donate.findViewById(R.id.donations_activity_container);
        // The button is found by its visible label through a depth-first walk of the container.
        View button = findText(container, donate.getString(R.string.libs_donations_button));
        assertNotNull(button);
        button.performClick();
        idle();
        // With no payment made, the click must end in the unpaid toast.
        assertEquals(donate.getString(R.string.libs_donations_unpaid), ShadowToast.getTextOfLatestToast());
    }

    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A TextView whose text matches is returned itself. Button extends TextView, so
            // buttons match as well.
            View found = child instanceof TextView && text.equals(((TextView) child).getText().toString()) ? child
                    : child instanceof ViewGroup ? findText((ViewGroup) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
