package ch.renvilia.idbrowser.ui;

import static ch.renvilia.idbrowser.ui.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.TestCatalog;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.CatalogWebService;
import standin.TwonkyServer;

/** Downloads through ImageViewActivity's menu from the web service, Twonky and Samba. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewDownloadTest {

    static final String PHOTOS = "\\\\127.0.0.1\\photos\\holidays\\";

    Application app;
    TestCatalog catalog;
    CatalogWebService ws;
    ServerSocket wsProxy;
    ImageViewActivity activity;

    /** The platform's media provider, which the media scanner connection needs; its scans find no content URI. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered in setUp, before any activity or download runs, under the authority the
        // platform's MediaStore uses.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        catalog = TestCatalog.build();
        ws = CatalogWebService.start(catalog.mainDb, catalog.thumbsDb, catalog.photos);
        // The app talks to the proxy, never to ws directly; tests that need another path or server
        // override the URL after setUp.
        wsProxy = holdingProxy(ws.getPort());
        setServerUrl(url(wsProxy));
    }

    @After
    public void tearDown() {
        ws.stop();
        try {
            // Closing the proxy's server socket makes its blocked accept throw, which ends the
            // accept thread started in holdingProxy.
            wsProxy.close();
        } catch (IOException ignored) {
        }
    }

    /** The main looper's runs in await, so that a server can wait for one that began after a request reached it. */
    static final AtomicInteger looperRuns = new AtomicInteger();

    /**
     * Waits, 10 s at most, for a run of the main looper that begins after this call. A download posts its onStart,
     * where it resolves its target file, to the main looper before it connects, so its answer has to wait for that.
     */
    static void awaitLooperRun() {
        // The loop waits for seen + 2 rather than seen + 1 because the counter is bumped after
        // each idle. A run already under way when seen is read adds the first increment although
        // it began earlier, and only the second proves a full run started after this call.
        // Example: seen is 5 while the sixth idle runs; it ends at 6, the seventh ends at 7, and
        // the wait stops.
        int seen = looperRuns.get();
        // On timeout or interrupt it returns anyway, so a held answer is delayed but never
        // dropped.
        long end = System.currentTimeMillis() + 10000;
        while (looperRuns.get() < seen + 2 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A proxy on 127.0.0.1 to the server at the port; each answer begins after awaitLooperRun. */
    static ServerSocket holdingProxy(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; the socket listens on
        // loopback only.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Serves connections until the proxy socket is closed, when accept throws and the
                // loop ends.
                while (true) {
                    Socket client = proxy.accept();
                    Socket upstream = new Socket("127.0.0.1", port);
                    // Requests go upstream at once and only the reply direction is held, so the
                    // server sees the request early and the client gets the answer after a looper
                    // run.
                    pipe(client, upstream, false);
                    pipe(upstream, client, true);
                }
            } catch (IOException ignored) {
            }
        }).start();
        return proxy;
    }

    static void pipe(Socket from, Socket to, boolean hold) {
        new Thread(() -> {
            // Each direction closes both of its sockets when it ends or fails.
            try (from; to) {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                // Blocks for the first byte so the hold starts only once upstream has begun
                // answering; an immediate end of stream forwards nothing.
                int first = in.read();
                if (first >= 0) {
                    if (hold) {
                        awaitLooperRun();
                    }
                    out.write(first);
                    // The rest is copied unchanged until the source ends.
                    in.transferTo(out);
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    static String url(ServerSocket server) {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * The cast requires the Robolectric application to be IDBrowserApplication, the object whose
     * server URL the activity uses.
     */
    static void setServerUrl(String url) {
        ((ch.renvilia.idbrowser.IDBrowserApplication) RuntimeEnvironment.getApplication()).setServerUrl(url);
    }

    static void pref(String key, String value) {
        // commit writes synchronously, so the value is in place before the next activity build or
        // click reads it.
        PrefStore.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Opens the viewer on beach.jpg (0) or clip.mp4 (1) as the grid does: items saved to the file, position as extra. */
    static ImageViewActivity open(int position) {
        ArrayList<CatalogItem> items = new ArrayList<>();
        items.add(new CatalogItem("img-beach", "beach.jpg", "JPG", PHOTOS, 0));
        items.add(new CatalogItem("img-clip", "clip.mp4", "MP4", PHOTOS, 0));
        // This must happen before buildActivity: the intent carries only the position, so the list
        // has to be saved already.
        StaticFunctions.saveCatalogItemsToFile(items, RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra(ImageViewActivity.KEY_IMAGE_POSITION, position);
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // Runs the main looper once more so work the activity posted during setup is done before
        // the test clicks.
        idle();
        return activity;
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s. Each pass runs the looper, counts the run, then tests the
        // condition. A false on timeout lets the caller's assertTrue fail.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Incremented only after idle returns, which is why awaitLooperRun needs two
            // increments.
            looperRuns.incrementAndGet();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The short sleep leaves server and download threads time between passes.
            Thread.sleep(5);
        }
        return false;
    }

    void download() {
        shadowOf(activity).clickMenuItem(R.id.btnDownloadImage);
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    static boolean shown(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (Notification n : notifications()) {
            // A notification with no title makes contentEquals throw; assertDownloaded's catch
            // turns that into false and keeps waiting.
            if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    static byte[] photo(String name) throws Exception {
        // Expected bytes come from the catalog's source tree, not from a server, so a transfer
        // that alters them fails.
        return Files.readAllBytes(new File(TestCatalog.SOURCE, "photos/holidays/" + name).toPath());
    }

    /** Waits until the file holds the photo's bytes, no download notification is left and the scanner's one shows. */
    void assertDownloaded(String name) throws Exception {
        byte[] expected = photo(name);
        assertTrue(name, await(() -> {
            try {
                // The length check runs first because the file already exists while bytes still
                // arrive. The downloading notification must also be gone and the finished one
                // shown before the wait ends.
                return downloaded(name).exists() && Files.readAllBytes(downloaded(name).toPath()).length == expected.length
                        && !shown(R.string.notification_title_downloading) && shown(R.string.notification_title_filedownloaded);
            } catch (Exception e) {
                return false;
            }
        }));
        // The full byte comparison runs only after the wait succeeded.
        assertArrayEquals(expected, Files.readAllBytes(downloaded(name).toPath()));
    }

    @Test
    public void downloadsImageAndVideoFromWebService() throws Exception {
        activity = open(0);
        download();
        assertDownloaded("beach.jpg");

        // The test relies on R1 moving the pager to position 1, clip.mp4, which the next download
        // must fetch; no KeyEvent object is passed.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BUTTON_R1, null);
        idle();
        download();
        assertDownloaded("clip.mp4");
    }

    @Test
    public void failingDownloadShowsErrorNotification() throws Exception {
        // Every URL built from this base gains a /missing segment, so the web service answers 404.
        // The download must end in exactly one notification whose title begins with that status
        // code.
        setServerUrl(url(wsProxy) + "/missing");
        activity = open(0);
        download();
        assertTrue(await(() -> notifications().size() == 1 && notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("404")));
    }

    /** A server that answers every request with the headers and the first bytes of a large file, then stalls. */
    static void stall(ServerSocket server) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            OutputStream out = s.getOutputStream();
                            // Waits for a looper run before answering, as holdingProxy does, so
                            // the download's work on the main looper is done first.
                            awaitLooperRun();
                            // Content-Length promises 10,000,000 bytes but only 4,096 follow, so
                            // the download stays in progress with a partial file.
                            out.write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: 10000000\r\n\r\n".getBytes());
                            out.write(new byte[4096]);
                            out.flush();
                            InputStream in = s.getInputStream();
                            // Reads until the client closes, which keeps the response open; a
                            // cancel that drops the connection ends this thread.
                            while (in.read() >= 0) { }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    @Test
    public void secondDownloadIsRefusedAndCancelDeletesPartialFile() throws Exception {
        // Loopback only, backlog 5. Closing it at the end of the try makes stall's accept throw
        // and stops its thread.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            stall(server);
            setServerUrl("http://127.0.0.1:" + server.getLocalPort());
            activity = open(0);
            download();
            // A non-empty file shows that the first 4,096 bytes have started to arrive.
            assertTrue(await(() -> downloaded("beach.jpg").length() > 0));

            download();
            // A second click while the download runs is refused with a toast instead of starting a
            // second transfer.
            assertEquals(app.getString(R.string.toast_photo_already_downloading), ShadowToast.getTextOfLatestToast());

            // At this point the only notification is the progress one; its first action cancels
            // the download.
            Notification progress = notifications().get(0);
            progress.actions[0].actionIntent.send();
            // Cancel must both delete the partial file and leave no notification.
            assertTrue(await(() -> !downloaded("beach.jpg").exists() && notifications().isEmpty()));
        }
    }

    @Test
    public void downloadsThroughTwonkyAfterUrlHint() throws Exception {
        // With type "2" and no TwonkyServer URL set yet, the first click only shows the hint toast
        // and downloads nothing.
        pref(PrefStore.PREF_DOWNLOADSERVER_TYPE, "2");
        activity = open(1);
        download();
        assertEquals(app.getString(R.string.hint_specify_twonky_mediaserver), ShadowToast.getTextOfLatestToast());

        TwonkyServer twonky = TwonkyServer.start(catalog.photos);
        // This media server is also reached through its own holding proxy, with ROOT appended to
        // the proxy URL.
        try (ServerSocket twonkyProxy = holdingProxy(twonky.getPort())) {
            PrefStore.setTwonkyServerUrl(app, url(twonkyProxy) + TwonkyServer.ROOT);
            download();
            assertDownloaded("clip.mp4");
        } finally {
            twonky.stop();
        }
    }

    @Test
    public void downloadsThroughSambaAndRefusesWrongPassword() throws Exception {
        // Type "3" with these CIFS credentials makes the download read the file from the Samba
        // share.
        pref(PrefStore.PREF_DOWNLOADSERVER_TYPE, "3");
        pref(PrefStore.PREF_CIFS_USERNAME, Samba.USER);
        pref(PrefStore.PREF_CIFS_PASSWORD, Samba.PASSWORD);
        try (Samba samba = Samba.start(catalog.photos)) {
            activity = open(0);
            download();
            assertDownloaded("beach.jpg");

            // Only the password changes, so the next download must fail at logon and report the
            // server's message inside the toast text.
            pref(PrefStore.PREF_CIFS_PASSWORD, "wrong");
            download();
            // The toast follows a failure off the main thread, so it is awaited before its text is
            // compared.
            assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(app.getString(R.string.hint_error_accessing_cifs_server, "Logon failure: unknown user name or bad password."),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
