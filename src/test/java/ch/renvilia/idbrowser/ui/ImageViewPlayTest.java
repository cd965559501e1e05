/*
 * Covers ImageViewActivity's video and share paths under Robolectric, reusing
 * ImageViewDownloadTest's helpers to open the viewer, set preferences and poll the looper. The
 * media server type preference picks the route. Type 0 uses the web service's secure play URL, 1
 * uses TwonkyServer with the built-in player, and 2 streams a Samba share through
 * StreamingWebServerService on 127.0.0.1. With the external player switched on from the menu, the
 * play key ends in an ACTION_VIEW intent, and the tests fetch its URI themselves over HTTP,
 * including byte ranges. Unlike the download tests, the web service is used directly, without a
 * holding proxy.
 */
package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.ImageViewDownloadTest.await;
import static ch.renvilia.idbrowser.ui.ImageViewDownloadTest.open;
import static ch.renvilia.idbrowser.ui.ImageViewDownloadTest.photo;
import static ch.renvilia.idbrowser.ui.ImageViewDownloadTest.pref;
import static ch.renvilia.idbrowser.ui.Screens.idle;
import static ch.renvilia.idbrowser.ui.Screens.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;
import ch.renvilia.idbrowser.mediaserver.StreamingWebServerService;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import androidx.core.content.FileProvider;

import com.ortiz.touch.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.CatalogWebService;
import standin.TwonkyServer;

/** Playing the clip from Samba, Twonky and the streaming service, the external player, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewPlayTest {

    Application app;
    TestCatalog catalog;
    CatalogWebService ws;
    ImageViewActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        catalog = TestCatalog.build();
        ws = CatalogWebService.start(catalog.mainDb, catalog.thumbsDb, catalog.photos);
        ImageViewDownloadTest.setServerUrl(ws.url());
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    void play() {
        // Every play in these tests is the P key sent to the activity through Screens.key.
        key(activity, KeyEvent.KEYCODE_P);
    }

    /** The external player setting through the menu, then the ACTION_VIEW intent that the play key leads to. */
    Uri playExternal() throws Exception {
        // The menu item turns the external player preference on; the assertion checks that the
        // toggle landed before playing.
        shadowOf(activity).clickMenuItem(R.id.btnPlayVideoExternal);
        assertTrue(PrefStore.getUseExternalVideoPlayer(app));
        play();
        // A one-element array lets the lambda hand the started intent out; await runs the looper
        // until the activity starts it.
        Intent[] view = new Intent[1];
        assertTrue(await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("video/*", view[0].getType());
        return view[0].getData();
    }

    static HttpURLConnection get(Uri uri, String range) throws IOException {
        // openConnection does not connect yet, so the Range header can still be set; the request
        // goes out on getResponseCode or getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    static byte[] body(HttpURLConnection connection) throws IOException {
        // Reads to end of stream and closes it; an error status makes getInputStream throw.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void playsSambaVideoThroughStreamingWebServerAndStopsFromNotification() throws Exception {
        pref(PrefStore.PREF_MEDIASERVER_TYPE, "2");
        pref(PrefStore.PREF_CIFS_USERNAME, Samba.USER);
        pref(PrefStore.PREF_CIFS_PASSWORD, Samba.PASSWORD);
        // The system's part: the service the activity binds and starts.
        ServiceController<StreamingWebServerService> controller = Robolectric.buildService(StreamingWebServerService.class).create();
        StreamingWebServerService service = controller.get();
        // Robolectric's bindService then hands the activity this service's own binder, so the
        // activity and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingWebServerService.class), service.onBind(null));
        // The share holds the clip and a file larger than the sockets' buffers.
        File share = Files.createTempDirectory("share").toFile();
        Files.createDirectory(new File(share, "holidays").toPath());
        Files.write(new File(share, "holidays/clip.mp4").toPath(), photo("clip.mp4"));
        // 16 << 20 is 16 MiB, 16,777,216 bytes; the fixed seed 7 gives the same content on every
        // run.
        byte[] big = new byte[16 << 20];
        new Random(7).nextBytes(big);
        Files.write(new File(share, "big.bin").toPath(), big);
        try (Samba samba = Samba.start(share)) {
            activity = open(1);
            Uri stream = playExternal();
            assertEquals("127.0.0.1", stream.getHost());
            assertEquals("/clip.mp4", stream.getPath());

            // The range bytes=10-19 is inclusive, ten bytes, hence copyOfRange 10 to 20. The 144
            // in Content-Range is the clip's total length as the server reports it.
            HttpURLConnection range = get(stream, "bytes=10-19");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 10-19/144", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(photo("clip.mp4"), 10, 20), body(range));

            // A second request while the first still streams: each reads its own stream.
            service.setStreamInfo("smb://127.0.0.1/photos/big.bin", "", Samba.USER, Samba.PASSWORD, "video/mp4");
            try (InputStream first = get(stream, null).getInputStream()) {
                // 1 << 20 is 1,048,576 bytes. The first response is left open mid-body while the
                // second request fetches everything from that offset to the end.
                byte[] head = first.readNBytes(1 << 20);
                assertArrayEquals(Arrays.copyOfRange(big, 1 << 20, big.length), body(get(stream, "bytes=" + (1 << 20) + "-")));
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(head);
                // The first stream must still deliver its remainder after the second finished,
                // which holds only if each request reads its own independent stream.
                first.transferTo(all);
                assertArrayEquals(big, all.toByteArray());
            }

            // Besides binding the service, the activity started it. That start intent is replayed
            // into the controller as start id 1, which gives the service the foreground
            // notification read below.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(StreamingWebServerService.class.getName(), start.getComponent().getClassName());
            shadowOf(app).clearStartedServices();
            controller.withIntent(start).startCommand(0, 1);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The notification's first action sends a stop intent; idle lets that send be recorded
            // as a started service.
            notification.actions[0].actionIntent.send();
            idle();
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals(StreamingWebServerService.STOP_SERVICE_ACTION, stop.getAction());
            // Delivering the stop as start id 2 must make the service stop itself and shut its web
            // server, so a further request fails to connect.
            controller.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());
            try {
                get(stream, null).getResponseCode();
                fail("still streaming");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void playsVideoFoundOnTwonkyInThePlayer() throws Exception {
        // Type 1 plays inside the app. Success means a visible video frame with its progress bar
        // hidden, no toast and no external activity.
        pref(PrefStore.PREF_MEDIASERVER_TYPE, "1");
        TwonkyServer twonky = TwonkyServer.start(catalog.photos);
        try {
            PrefStore.setTwonkyServerUrl(app, "http://127.0.0.1:" + twonky.getPort() + TwonkyServer.ROOT);
            activity = open(1);
            play();
            assertTrue(await(() -> playing() && activity.findViewById(R.id.image_view_progress).getVisibility() != View.VISIBLE));
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            twonky.stop();
        }
    }

    @Test
    public void twonkyPlayWithDefaultUrlHintsAndMatchesNothing() {
        // No TwonkyServer URL is set, so the play key must only show the hint and leave the
        // progress bar hidden.
        pref(PrefStore.PREF_MEDIASERVER_TYPE, "1");
        activity = open(1);
        play();
        idle();
        assertEquals(activity.getString(R.string.hint_specify_upnp_mediaserver), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.image_view_progress).getVisibility() != View.VISIBLE);
    }

    /** Whether a page shows the video surface with its progress bar hidden again, as after the player's Playing event. */
    boolean playing() {
        ViewGroup pager = activity.findViewById(R.id.image_view_viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages without the video frame, such as image pages, are skipped.
            View frame = page.findViewById(R.id.image_view_item_video_frame);
            if (frame != null && frame.getVisibility() == View.VISIBLE
                    && page.findViewById(R.id.image_view_item_progress).getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsFromStreamingServiceWithVideoSizeUnlessOriginal() throws Exception {
        // Type 0 with the web service as media server: the stream is its secure play endpoint
        // carrying a token and the configured video size.
        pref(PrefStore.PREF_MEDIASERVER_TYPE, "0");
        pref(PrefStore.PREF_HTTPMEDIASERVER_URL, ws.url());
        pref(PrefStore.PREF_VIDEOSIZE, "1280x720");
        activity = open(1);
        Uri stream = playExternal();
        assertEquals("/api/Media/PlaySecure", stream.getPath());
        assertNotNull(stream.getQueryParameter("token"));
        assertEquals("1280x720", stream.getQueryParameter("videosize"));
        // The URL is fetched exactly as the intent gives it and must return the clip's bytes.
        assertArrayEquals(photo("clip.mp4"), body(get(stream, null)));

        // The external player is still on from playExternal, so this play goes straight to an
        // intent; with Original, no videosize parameter is added.
        pref(PrefStore.PREF_VIDEOSIZE, "Original");
        play();
        Intent[] view = new Intent[1];
        assertTrue(await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertNull(view[0].getData().getQueryParameter("videosize"));
    }

    @Test
    public void sharesShownImageAsJpegThroughFileProvider() throws Exception {
        activity = open(0);
        TouchImageView image = activity.findViewById(R.id.image_view_item_touchimageview);
        // Sharing uses the shown image, so the test waits until its bitmap has loaded.
        assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable));
        shadowOf(activity).clickMenuItem(R.id.btnShare);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The shared copy is written under the item's name in the app's share directory.
        File file = new File(StaticFunctions.getFileShareDir(app), "beach.jpg");
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        // The URI must be the one FileProvider derives for that file, so a receiver reads this
        // exact file through the provider.
        assertEquals(FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), file), uri);
    }
}
