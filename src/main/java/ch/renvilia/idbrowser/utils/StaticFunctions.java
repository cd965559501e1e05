/*
 * Static helpers grouped by area, with one shared id counter as the only state. The request
 * helpers build AQuery callbacks and Apache or loopj clients, which take their client key and
 * trust from the application's KeyStoreContainer. The certificate helpers write, open and delete
 * that store, which is either the platform key store or a password-protected file in app storage.
 * Further helpers save the catalog list, pick download names, build smb URIs, post download and
 * error notifications that work with NotificationReceiver, and switch the window between immersive
 * and normal.
 */
package ch.renvilia.idbrowser.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ListItemRecursiveArrayAdapter;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.data.ListItemRecursive;
import ch.renvilia.idbrowser.exceptions.WrongClientCertificatePasswordException;
import ch.renvilia.idbrowser.exceptions.WrongLocalKeystorePasswordException;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.ui.LoginActivity;
import ch.renvilia.idbrowser.ui.PasswordDialogFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens, dialogs and tasks: requests, certificates, files, notifications
 * and the window state.
 */
public class StaticFunctions {

    /** File types, as the catalog stores them, that are played as video. */
    public static final List<String> videoFileTypes = Collections.unmodifiableList(
            Arrays.asList("MP4", "MOV", "AVI", "MKV", "MPG", "MPEG", "WMV", "3GP", "M4V", "MTS"));

    /** AQuery scales the image view to the image's own aspect ratio. */
    public static final float aspectRatio = AQuery.RATIO_PRESERVE;

    /**
     * Name of both the security provider and the key store type of the platform key store.
     */
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * File name, inside the app's internal files folder, of the key store used when the platform
     * store is missing.
     */
    private static final String CERTIFICATE_STORE_FILE = "certificates.keystore";
    private static final String CATALOG_ITEMS_FILE = "catalogitems";
    private static final String DOWNLOAD_CHANNEL_ID = "Download";
    /**
     * The tag lets an error notification and a progress notification with the same id exist side
     * by side.
     */
    private static final String ERROR_NOTIFICATION_TAG = "error";

    /**
     * Counter behind generateUniqueId: the first id handed out is 101, and each later call from
     * any thread adds one.
     */
    private static final AtomicInteger lastId = new AtomicInteger(100);

    /********************************************************************************************
     * requests
     *******************************************************************************************/

    /**
     * The result goes to handler.handlerMethod(String url, T result, AjaxStatus status), held
     * weakly so a closed screen is not kept alive by its request.
     */
    public static <T> AjaxCallback<T> getAjaxCallback(Class<T> type, String url, String handlerMethod, Object handler) {
        AjaxCallback<T> cb = new AjaxCallback<>();
        // The type tells AQuery how to convert the response, for example JSONObject.class or
        // String.class. The handler method is looked up by name, so renaming it is not caught at
        // compile time.
        cb.url(url).type(type).weakHandler(handler, handlerMethod);
        return cb;
    }

    /**
     * Tells the user with a toast why a request failed; a successful one says nothing.
     */
    public static void checkAjaxStatus(Context context, AjaxStatus status) {
        int code = status.getCode();
        // Only exactly 200 counts as success; another 2xx code, such as 204, still shows the
        // generic HTTP toast.
        if (code == 200) {
            return;
        }
        String text;
        // AQuery's own network-error code means no HTTP status arrived, so the toast shows the
        // failure message instead.
        if (code == AjaxStatus.NETWORK_ERROR) {
            text = context.getString(R.string.toast_error_network, status.getMessage());
        } else if (code == AjaxStatus.AUTH_ERROR || code == 401 || code == 403) {
            // AQuery's auth error, a plain 401 and a plain 403 are all reported as a refused
            // client certificate, with the code in the text.
            text = context.getString(R.string.toast_error_certificate_refused, code);
        } else {
            text = context.getString(R.string.toast_error_http, code, status.getMessage());
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Encodes a GUID or name as one URL path segment, e.g. "{a-b}" gives "%7Ba-b%7D".
     */
    public static String EncodeString(String value) {
        // Uri.encode also escapes slashes, so "a/b" becomes "a%2Fb" and stays one path segment.
        return Uri.encode(value);
    }

    public static ImageOptions getImageOptions(Context context) {
        ImageOptions options = new ImageOptions();
        options.memCache = PrefStore.getMemCache(context);
        options.fileCache = PrefStore.getFileCache(context);
        options.ratio = aspectRatio;
        return options;
    }

    /**
     * Without a key store container the default scheme registry stays, so HTTPS then uses the
     * system's trust and sends no client key.
     */
    public static HttpClient getHttpClient(IDBrowserApplication application) throws GeneralSecurityException {
        // The classic client: android-all's own org.apache.http classes rule out HttpClientBuilder.
        DefaultHttpClient client = new DefaultHttpClient();
        KeyStoreContainer container = application.getKeyStoreContainer();
        if (container != null) {
            // Registering "https" again replaces the default entry, and since the registry looks
            // schemes up by name, this factory is used even when a URL names a port other than
            // 443.
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https",
                    new SSLSocketFactory(container.getKeyStore(), container.getPassword(), container.getTrustStore()), 443));
        }
        return client;
    }

    /**
     * The loopj counterpart of getHttpClient, set up with the same key store but built on the
     * library's repackaged httpclient classes.
     */
    public static AsyncHttpClient getAsyncHttpClient(IDBrowserApplication application) throws GeneralSecurityException {
        AsyncHttpClient client = new AsyncHttpClient();
        KeyStoreContainer container = application.getKeyStoreContainer();
        if (container != null) {
            client.setSSLSocketFactory(new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(
                    container.getKeyStore(), container.getPassword(), container.getTrustStore()));
        }
        return client;
    }

    /********************************************************************************************
     * certificates
     *******************************************************************************************/

    /**
     * The platform key store is used where its provider exists (on a device), else a file of the
     * app protected by the certificate store password.
     */
    public static boolean useAndroidKeyStore(Context context) {
        return Security.getProvider(ANDROID_KEYSTORE) != null;
    }

    private static File getCertificateStoreFile(Context context) {
        return new File(context.getFilesDir(), CERTIFICATE_STORE_FILE);
    }

    /**
     * Keeps the client certificate (a PKCS#12 file with its private key) or the CA certificate (an
     * X.509 file) under the alias in the certificate store.
     */
    public static void saveCertificateToKeyStore(String alias, Context context, String certPath, InputStream inputStream,
                                                 String certificatePassword, String certStorePassword, boolean setPrivateKeyPassword)
            throws WrongClientCertificatePasswordException, WrongLocalKeystorePasswordException, GeneralSecurityException, IOException {
        // The store kind is chosen once, so loading, adding the entry and saving all go to the
        // same store.
        boolean androidKeyStore = useAndroidKeyStore(context);
        // The platform store takes no password, so certStorePassword may be null there; the file
        // store needs it, and a null value throws a NullPointerException.
        char[] storePassword = androidKeyStore ? null : certStorePassword.toCharArray();
        File storeFile = getCertificateStoreFile(context);
        KeyStore store;
        if (androidKeyStore) {
            store = KeyStore.getInstance(ANDROID_KEYSTORE);
            // Loading with null only opens the platform store; the system persists its entries
            // without a later store call.
            store.load(null);
        } else {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            if (storeFile.exists()) {
                try (InputStream in = new FileInputStream(storeFile)) {
                    // Any IOException while loading, including the one a wrong password causes, is
                    // reported as a wrong local key store password.
                    store.load(in, storePassword);
                } catch (IOException e) {
                    throw new WrongLocalKeystorePasswordException(e);
                }
            } else {
                // With no file yet, the method starts from an empty store; the save at the end
                // then creates the file under the given password.
                store.load(null, null);
            }
        }

        try {
            // The alias decides the format: the client-certificate alias expects PKCS#12 with a
            // private key, and every other alias expects an X.509 certificate.
            if (alias.equals(context.getString(R.string.client_certificate_alias))) {
                char[] password = certificatePassword.toCharArray();
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                try {
                    pkcs12.load(inputStream, password);
                } catch (IOException e) {
                    throw new WrongClientCertificatePasswordException(e);
                }
                // Only the first key entry of the PKCS#12 file is copied, with its chain, under
                // the given alias. A file without any key entry adds nothing and throws nothing.
                for (String entry : Collections.list(pkcs12.aliases())) {
                    if (pkcs12.isKeyEntry(entry)) {
                        // With setPrivateKeyPassword the key is protected by the store password,
                        // otherwise by null. On the platform store it is null either way, since
                        // storePassword is null there.
                        store.setKeyEntry(alias, pkcs12.getKey(entry, password), setPrivateKeyPassword ? storePassword : null,
                                pkcs12.getCertificateChain(entry));
                        break;
                    }
                }
            } else {
                store.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(inputStream));
            }
        } finally {
            // The caller's stream is closed here on every path, including a failed parse.
            inputStream.close();
        }

        // Only the file store is written back, and the whole file is rewritten with the new entry
        // included.
        if (!androidKeyStore) {
            try (OutputStream out = new FileOutputStream(storeFile)) {
                store.store(out, storePassword);
            }
        }
    }

    /**
     * Removes one entry of the Android key store.
     */
    public static void deleteCertificateFromKeyStore(String alias, Context context) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        // Only the platform store is touched; an entry in the file store stays until
        // deleteCertificateStore removes the whole file.
        store.deleteEntry(alias);
    }

    public static void deleteCertificateStore(Context context) {
        getCertificateStoreFile(context).delete();
    }

    /**
     * Opens the certificate store; null when no certificate is stored. A wrong password throws an
     * IOException.
     */
    public static KeyStoreContainer getKeyStore(Context context, String certStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The stored certificate paths decide whether anything was imported; when both are null
        // there is no container, and HTTPS stays plain.
        if (PrefStore.getClientCertificatePath(context) == null && PrefStore.getCaCertificatePath(context) == null) {
            return null;
        }
        KeyStore store;
        String password = null;
        if (useAndroidKeyStore(context)) {
            store = KeyStore.getInstance(ANDROID_KEYSTORE);
            store.load(null);
        } else {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            // A missing store file throws FileNotFoundException, which is an IOException, just as
            // a wrong password does.
            try (InputStream in = new FileInputStream(getCertificateStoreFile(context))) {
                store.load(in, certStorePassword.toCharArray());
            }
            // The password is kept only for the file store, so the container holds null for the
            // platform store.
            password = certStorePassword;
        }
        boolean hasCaCertificate = store.containsAlias(context.getString(R.string.ca_certificate_alias));
        // One store serves both roles: it is also the trust store when it holds the CA alias, and
        // otherwise null leaves trust to the system.
        return new KeyStoreContainer(store, hasCaCertificate ? store : null, password);
    }

    /**
     * False in exactly one case: no container has been built yet, there is no platform key store,
     * and at least one certificate path is stored, so the file store still has to be opened with
     * its password.
     */
    public static boolean checkKeyStoreLoaded(IDBrowserApplication application) {
        return application.getKeyStoreContainer() != null || useAndroidKeyStore(application)
                || (PrefStore.getClientCertificatePath(application) == null && PrefStore.getCaCertificatePath(application) == null);
    }

    /**
     * AQuery's requests from now on present the client key and trust the CA certificate.
     */
    public static void setAndroidQueryKeyStore(KeyStoreContainer container)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // A null container throws a NullPointerException before anything is set, so the earlier
        // factory stays in place.
        AbstractAjaxCallback.setSSF(new SSLSocketFactory(
                container.getKeyStore(), container.getPassword(), container.getTrustStore()));
    }

    /********************************************************************************************
     * image properties
     *******************************************************************************************/

    public static ArrayList<ListItemRecursive> convertImagePropertyRecursive(JSONArray json) throws JSONException {
        // Every array element needs guid, name and fullRecursivePath; one missing key throws
        // JSONException and no list is returned. An empty array gives an empty list.
        ArrayList<ListItemRecursive> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject object = json.getJSONObject(i);
            ListItemRecursive item = new ListItemRecursive();
            item.setGuid(object.getString("guid"));
            item.setName(object.getString("name"));
            item.setFullRecursivePath(object.getString("fullRecursivePath"));
            items.add(item);
        }
        return items;
    }

    /**
     * The adapter's cursor has the columns _id, guid, name and full path, one row per item.
     */
    public static ListItemRecursiveArrayAdapter getListItemRecursiveArrayAdapter(Context context, ArrayList<ListItemRecursive> items) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "guid", "name", "fullRecursivePath"});
        // Row ids count up from 0 in list order and fill the _id column that cursor adapters
        // require.
        long id = 0;
        for (ListItemRecursive item : items) {
            cursor.addRow(new Object[]{id++, item.getGuid(), item.getName(), item.getFullRecursivePath()});
        }
        return new ListItemRecursiveArrayAdapter(context, cursor, 0);
    }

    /**
     * Reads the current row by position, so it depends on the column order built in
     * getListItemRecursiveArrayAdapter: guid at 1, name at 2 and path at 3, with _id at 0 skipped.
     */
    public static ListItemRecursive parseImagePropertyRecursiveFromCursor(Cursor cursor) {
        ListItemRecursive item = new ListItemRecursive();
        item.setGuid(cursor.getString(1));
        item.setName(cursor.getString(2));
        item.setFullRecursivePath(cursor.getString(3));
        return item;
    }

    /********************************************************************************************
     * files
     *******************************************************************************************/

    public static void saveCatalogItemsToFile(ArrayList<CatalogItem> catalogItems, Context context) {
        // Serializes the whole list in one object and replaces any earlier file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(CATALOG_ITEMS_FILE, Context.MODE_PRIVATE))) {
            out.writeObject(catalogItems);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<CatalogItem> loadCatalogItemsFromFile(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(CATALOG_ITEMS_FILE))) {
            return (ArrayList<CatalogItem>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // A missing file, unreadable content and a changed class all give an empty list rather
            // than an error.
            return new ArrayList<>();
        }
    }

    /**
     * The file in the public Downloads folder; an existing name gets a number, "a.jpg" becomes
     * "a-1.jpg".
     */
    public static File getDownloadFilename(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        int dot = fileName.lastIndexOf('.');
        // A dot at position 0 does not start an extension, so ".nomedia" becomes ".nomedia-1".
        // "a.b.jpg" splits at the last dot into "a.b" and ".jpg".
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(dir, fileName);
        // Counts up until a free name is found: with a.jpg and a-1.jpg present, a-2.jpg is
        // returned. The file is not created here, so two calls made before either file is written
        // return the same name.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file;
    }

    /** The cache folder that the FileProvider exposes (cache-path "share/"). */
    public static File getFileShareDir(Context context) {
        return new File(context.getCacheDir(), "share");
    }

    public static void clearImageShareCache(Context context) {
        // listFiles gives null when the folder does not exist yet, and nothing is deleted then.
        // Subfolders that hold files stay, because File.delete removes only empty folders.
        File[] files = getFileShareDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A catalog UNC folder and file name as smb URI: "\\host\share\dir\" and "a.jpg" give
     * "smb://host/share/dir/a.jpg".
     */
    public static Uri convertSmbPathToUnix(String filePath, String fileName, String domain) {
        String path = filePath.replace('\\', '/').replaceFirst("^/+", "");
        if (!path.endsWith("/")) {
            path += "/";
        }
        return Uri.parse("smb://" + path + fileName);
    }

    /********************************************************************************************
     * notifications
     *******************************************************************************************/

    public static int generateUniqueId() {
        // Ids are unique only while the process lives; when the process is recreated, the counter
        // starts again at 100.
        return lastId.incrementAndGet();
    }

    public static String createNotificationChannel(Context context, String channelId, int nameRes, int descriptionRes,
                                                   int importance, boolean showBadge) {
        // Channels exist only from Android O on. On older versions nothing is created, and the
        // returned id is ignored by NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameRes), importance);
            channel.setDescription(context.getString(descriptionRes));
            channel.setShowBadge(showBadge);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return channelId;
    }

    private static String createDownloadChannel(Context context) {
        // Low importance, so download progress shows without sound, and no badge appears on the
        // launcher icon.
        return createNotificationChannel(context, DOWNLOAD_CHANNEL_ID, R.string.download_notification_channel_name,
                R.string.download_notification_channel_description, NotificationManager.IMPORTANCE_LOW, false);
    }

    /**
     * Posts an ongoing progress notification whose cancel action sends the url to
     * NotificationReceiver; the caller updates the progress through the returned builder.
     */
    public static NotificationCompat.Builder showDownloadNotification(Context context, String fileName, int notificationId, String url) {
        Intent cancelIntent = new Intent(context, NotificationReceiver.class)
                .setAction(NotificationReceiver.ACTION_CANCEL_DOWNLOAD)
                .putExtra(NotificationReceiver.EXTRA_URL, url)
                .putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id doubles as the request code, so each download gets its own
        // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would rewrite the url extra of
        // every earlier cancel button.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // It starts indeterminate at 0 of 100 until the caller sets real progress on the returned
        // builder and notifies again with the same id. Because it is ongoing, the user cannot
        // swipe it away; the cancel action or the caller has to remove it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createDownloadChannel(context))
                .setContentTitle(context.getString(R.string.notification_title_downloading))
                .setContentText(fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .addAction(R.drawable.ic_action_cancel, context.getString(R.string.button_cancel_text), cancelPendingIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        return builder;
    }

    /**
     * Replaces the notification of that id with the error. It is tagged, so the download's own
     * cancel of its progress notification, which follows a failure, leaves it shown.
     */
    public static void showErrorNotification(Context context, int notificationId, String title, String text) {
        // Unlike the progress notification it is not ongoing, so the user can dismiss it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createDownloadChannel(context))
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes the untagged progress notification. Posting under the tag then
        // makes a separate entry, because tag and id together identify a notification.
        notificationManager.cancel(notificationId);
        notificationManager.notify(ERROR_NOTIFICATION_TAG, notificationId, builder.build());
    }

    /********************************************************************************************
     * images and dates
     *******************************************************************************************/

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Needs outWidth and outHeight filled, for example by a decode with inJustDecodeBounds.
        // Trace for a 4000x3000 image and a request of 1000x700: the size becomes 2 (2000x1500),
        // then 4 (1000x750), and stops there because 4000/8 = 500 < 1000.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Parses the catalog's timestamp text, "yyyy-MM-dd HH:mm:ss" (a 'T' separator and fractions of
     * seconds are accepted); null when it can't be read.
     */
    public static Date formatSqliteDatetime(String datetime) {
        if (datetime == null) {
            return null;
        }
        try {
            // Replacing 'T' gives the space form. parse(String) reads only the leading part that
            // matches the pattern, which is why fractional seconds are accepted. The time is read
            // in the device's default time zone, and a date without a time fails and gives null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetime.replace('T', ' '));
        } catch (ParseException e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned, not a copy, so recycling the result also
        // affects the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a color, report -1. The minimum of 1 keeps
        // createBitmap from throwing and yields a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable itself, so anyone else using it sees the new bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /********************************************************************************************
     * screens
     *******************************************************************************************/

    public static boolean isAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Decided by the current UI mode type alone, not by screen size.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * With toggle the application's full screen state flips; then the window is made immersive
     * full screen or normal, as the state says.
     */
    @SuppressWarnings("deprecation")
    public static void fullscreen(IDBrowserApplication application, View decorView, boolean toggle) {
        if (toggle) {
            application.setFullscreen(!application.isFullscreen());
        }
        if (application.isFullscreen()) {
            // Hide-navigation together with immersive sticky brings the bars back out of view
            // after a swipe shows them for a moment. The layout flags let the content stay laid
            // out under the bars, so it does not jump.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static void gotoLogin(IDBrowserApplication application) {
        Intent intent = new Intent(application, LoginActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK then
        // removes every screen of the task, so Back cannot return behind the login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        application.startActivity(intent);
    }

    public static void showPasswordDialogFragment(FragmentActivity activity, Bundle args) {
        PasswordDialogFragment.newInstance(args).show(activity.getSupportFragmentManager(), "PasswordDialogFragment");
    }

    /**
     * getRunningServices is deprecated, and from Android O it returns only the caller's own
     * services, which is enough to check a service of this app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so a class with the same simple name in
            // another package does not match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
