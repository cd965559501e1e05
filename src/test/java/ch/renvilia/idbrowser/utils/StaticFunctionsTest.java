/*
 * Runs Robolectric checks on the StaticFunctions helpers. It covers bitmap downsampling,
 * percent-encoding a braced GUID, the JSON-to-cursor adapter for recursive image properties,
 * saving and reloading catalog items, parsing SQLite timestamps and the toast shown for a failed
 * HTTP call. Each test builds its input, calls one helper and compares the result. The file test
 * and the toast test rely on state held by the shared Robolectric application, so the order of
 * calls inside them matters.
 */
package ch.renvilia.idbrowser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import ch.renvilia.idbrowser.ListItemRecursiveArrayAdapter;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.data.ListItemRecursive;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticFunctionsTest {

    /**
     * The one Robolectric application serves as the adapter's context, as the storage for the
     * catalog file and as the source of the toasts read by ShadowToast.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sampleSizeKeepsBothSidesAtLeastRequested() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 4000x3000 and a request of 1280x960, a sample size of 2 decodes to 2000x1500, which
        // still covers the request. A size of 4 would give 1000x750, which is too small, so 2 is
        // expected.
        assertEquals(2, StaticFunctions.calculateInSampleSize(options, 1280, 960));
        // A size of 8 gives 500x375, which covers 320x240, while 16 would give 250x187, so 8 is
        // expected.
        assertEquals(8, StaticFunctions.calculateInSampleSize(options, 320, 240));
        // The shorter side decides: 3000 / 4 would be below 1000.
        assertEquals(2, StaticFunctions.calculateInSampleSize(options, 320, 1000));
        // A request equal to the image size allows no reduction, so the expected sample size is 1.
        assertEquals(1, StaticFunctions.calculateInSampleSize(options, 4000, 3000));
    }

    @Test
    public void guidWithBracesIsEncodedAsPathSegment() {
        // Only the braces change, to %7B and %7D; hex digits and hyphens pass through a path
        // segment unchanged.
        assertEquals("%7B0A1B2C3D-4E5F-6789-ABCD-EF0123456789%7D",
                StaticFunctions.EncodeString("{0A1B2C3D-4E5F-6789-ABCD-EF0123456789}"));
    }

    @Test
    public void imagePropertiesSurviveTheCursorRoundTrip() throws Exception {
        JSONArray json = new JSONArray("[{\"guid\":\"{A}\",\"name\":\"Alps\",\"fullRecursivePath\":\"Places::Alps\"},"
                + "{\"guid\":\"{B}\",\"name\":\"Anna\",\"fullRecursivePath\":\"People::Family::Anna\"}]");
        // The parsed JSON objects become the adapter's rows, in the same order.
        ListItemRecursiveArrayAdapter adapter = StaticFunctions.getListItemRecursiveArrayAdapter(context,
                StaticFunctions.convertImagePropertyRecursive(json));
        assertEquals(2, adapter.getCount());
        // The test casts the adapter's item to a Cursor and reads index 1, so it checks that the
        // second JSON object is kept, not just the first.
        ListItemRecursive item = StaticFunctions.parseImagePropertyRecursiveFromCursor((Cursor) adapter.getItem(1));
        assertEquals("{B}", item.getGuid());
        assertEquals("Anna", item.getName());
        assertEquals("People::Family::Anna", item.getFullRecursivePath());
    }

    @Test
    public void catalogItemsFileRoundTrip() {
        ArrayList<CatalogItem> items = new ArrayList<>();
        items.add(new CatalogItem("{1}", "IMG_0001.JPG", "JPG", "\\\\127.0.0.1\\photos\\2019\\", 1));
        items.add(new CatalogItem("{2}", "MOV_0002.MP4", "MP4", "\\\\127.0.0.1\\photos\\2019\\", 0));
        // Saving must come before the load below, because the load reads what this call writes
        // into the application's storage.
        StaticFunctions.saveCatalogItemsToFile(items, context);

        ArrayList<CatalogItem> loaded = StaticFunctions.loadCatalogItemsFromFile(context);
        assertEquals(2, loaded.size());
        assertEquals("{2}", loaded.get(1).getGuid());
        assertEquals("MOV_0002.MP4", loaded.get(1).getFileName());
        assertEquals("MP4", loaded.get(1).getFileType());
        assertEquals("\\\\127.0.0.1\\photos\\2019\\", loaded.get(1).getFilePath());
        // Item 0 was saved with 1 and item 1 with 0, so this assertion also shows that the saved
        // order is kept on load.
        assertEquals(1, loaded.get(0).getHasRecipe());
    }

    @Test
    public void catalogTimestampIsParsed() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(StaticFunctions.formatSqliteDatetime("2019-07-14 10:30:05"));
        assertEquals(2019, calendar.get(Calendar.YEAR));
        // Calendar counts months from zero, so July is compared against Calendar.JULY rather than
        // 7.
        assertEquals(Calendar.JULY, calendar.get(Calendar.MONTH));
        assertEquals(14, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(Calendar.MINUTE));
        assertEquals(5, calendar.get(Calendar.SECOND));
    }

    @Test
    public void httpErrorGivesToastAndSuccessNone() {
        StaticFunctions.checkAjaxStatus(context, new AjaxStatus(200, "OK"));
        // A 200 status must produce no toast at all, so the latest toast text is still null.
        assertNull(ShadowToast.getTextOfLatestToast());

        // This success-then-failure order is needed: once the 404 toast exists, the null check
        // above could no longer pass.
        StaticFunctions.checkAjaxStatus(context, new AjaxStatus(404, "Not Found"));
        assertEquals("The request failed: HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }
}
