/*
 * Reads and writes the application's user settings in Android's default SharedPreferences file,
 * with one getter, one setter and usually one presence check per key. Each call fetches the store
 * afresh through getSharedPreferences, so no state is cached in this class and every reader sees
 * the latest committed value. Numeric settings except mode are kept as strings and parsed on each
 * read, so the getter and every writer of a key must agree on its stored type. The two server-type
 * settings hold a number that is turned into an enum constant by its position in declaration
 * order. Each setter commits at once, so a value written by one call is visible to the next read
 * without any flush step.
 */
package ch.renvilia.idbrowser.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds no instance state; each member is static and works on the shared default preferences file,
 * so callers only need a Context.
 */
public class PrefStore {
	/**
	 * Key under which the network limit is kept as text; with nothing stored, getNetworkLimit
	 * parses the default "5" to 5.
	 */
	public static final String PREF_NETWORKLIMIT = "networklimit";
	public static final String DEFAULT_PREF_NETWORKLIMIT = "5";
	/**
	 * The icon cache limit is also stored as text and parsed on read, falling back to "100".
	 */
	public static final String PREF_ICONCACHELIMIT = "iconcachelimit";
	public static final String DEFAULT_PREF_ICONCACHELIMIT = "100";
	/**
	 * Same text storage as the icon cache limit; an absent key yields 100 from getCacheLimit.
	 */
	public static final String PREF_CACHELIMIT = "cachelimit";
	public static final String DEFAULT_PREF_CACHELIMIT = "100";
	/**
	 * Boolean entry; getMemCache returns false until a value is written.
	 */
	public static final String PREF_MEMCACHE = "memcache";
	public static final boolean DEFAULT_PREF_MEMCACHE = false;
	/**
	 * Unlike the memory cache flag, this one reads as true while the key is absent.
	 */
	public static final String PREF_FILECACHE = "filecache";
	public static final boolean DEFAULT_PREF_FILECACHE = true;
	/**
	 * Returned by getServerUrl whenever PREF_SERVERURL has no entry; it is never written to the
	 * store by this class.
	 */
	public static final String DEFAULT_PREF_SERVERURL = "http://ServerName/IDBrowserService";
	public static final String PREF_SERVERURL = "serverurl";
	public static final String PREF_CATALOGITEMSORTDESC = "catalogitemsortdesc";
	public static final boolean DEFAULT_PREF_CATALOGITEMSORTDESC = false;
	/**
	 * Neither database location key has a default constant; their getters fall back to an empty
	 * string instead.
	 */
	public static final String PREF_MAINDATABASELOCATION = "maindatabaselocation";
	public static final String PREF_THUMBSDATABASELOCATION = "thumbsdatabaselocation";
	/**
	 * The only setting stored with putInt/getInt; writing it as a String elsewhere would make
	 * getMode throw ClassCastException.
	 */
	public static final String PREF_MODE = "mode";
	public static final int DEFAULT_PREF_MODE = 0;
	/**
	 * Fullscreen and preview dimensions are stored as strings and parsed to int on each read; the
	 * defaults give 1280 by 960 and 320 by 240.
	 */
	public static final String PREF_FULLSCREEN_IMAGE_WIDTH = "fullscreenimagewidth";
	public static final String DEFAULT_PREF_FULLSCREEN_IMAGE_WIDTH = "1280";
	public static final String PREF_FULLSCREEN_IMAGE_HEIGHT = "fullscreenimageheight";
	public static final String DEFAULT_PREF_FULLSCREEN_IMAGE_HEIGHT = "960";
	public static final String PREF_PREVIEW_IMAGE_WIDTH = "previewimagewidth";
	public static final String DEFAULT_PREF_PREVIEW_IMAGE_WIDTH = "320";
	public static final String PREF_PREVIEW_IMAGE_HEIGHT = "previewimageheight";
	public static final String DEFAULT_PREF_PREVIEW_IMAGE_HEIGHT = "240";
	/**
	 * Read back as plain text with no parsing, so any string is accepted.
	 */
	public static final String PREF_VIDEOSIZE = "videosize";
	public static final String DEFAULT_PREF_VIDEOSIZE = "Original";
	/**
	 * Holds the enum position as text; the default "2" resolves to the third declared
	 * MediaserverType constant.
	 */
	public static final String PREF_MEDIASERVER_TYPE = "mediaserver_type";
	public static final String DEFAULT_PREF_MEDIASERVER_TYPE = "2";
	/**
	 * Default "0" resolves to the first declared DownloadserverType constant.
	 */
	public static final String PREF_DOWNLOADSERVER_TYPE = "downloadserver_type";
	public static final String DEFAULT_PREF_DOWNLOADSERVER_TYPE = "0";
	public static final String PREF_HTTPMEDIASERVER_URL = "httpmediaserver_url";
	public static final String DEFAULT_PREF_HTTPMEDIASERVER_URL = "http://server:port/IDBrowserStreamingService";
	public static final String PREF_TWONKYSERVER_URL = "twonkyserver_url";
	public static final String DEFAULT_PREF_TWONKYSERVER_URL = "http://server:port/nmc/rss/server";
	/**
	 * Read by getTwonkyServerTimeout and parsed to int; absent, it yields 15.
	 */
	public static final String PREF_TWONKYSERVER_CACHE_EXPIRATION = "twonkyserver_cache_expiration";
	public static final String DEFAULT_PREF_TWONKYSERVER_CACHE_EXPIRATION = "15";
	/**
	 * These certificate, password and CIFS keys have no default constants; their getters return
	 * null while the key is absent.
	 */
	public static final String PREF_CA_CERTIFICATE_PATH = "ca_certificate_path";
	public static final String PREF_CLIENT_CERTIFICATE_PATH = "client_certificate_path";
	public static final String PREF_CERTSTORE_PASSWORD = "certstore_password";
	public static final String PREF_CIFS_DOMAIN = "cifs_domain";
	public static final String PREF_CIFS_USERNAME = "cifs_username";
	public static final String PREF_CIFS_PASSWORD = "cifs_password";
	/**
	 * There is no DEFAULT constant for this key; getDebugmode supplies false inline.
	 */
	public static final String PREF_DEBUGMODE = "debugmode";
	public static final String PREF_USE_EXTERNAL_VIDEO_PLAYER = "use_external_video_player";
	public static final boolean DEFAULT_PREF_USE_EXTERNAL_VIDEO_PLAYER = false;
	/**
	 * Read with a default of true, the opposite of the external-player flag above it.
	 */
	public static final String PREF_USE_VIDEO_HW_DECODER = "use_video_hw_decoder";
	public static final boolean DEFAULT_PREF_USE_VIDEO_HW_DECODER = true;

	/**
	 * Does nothing; since every member is static, no instance is needed to use the class.
	 */
	public PrefStore() {
    }

    /**
     * Every accessor reaches the store through this method, so all keys share the one default
     * preferences file of the application package; Android preference screens that use default
     * storage read and write this same file.
     */
    public static SharedPreferences getSharedPreferences( Context context ) {
        return PreferenceManager.getDefaultSharedPreferences( context );
    }
    
    public static boolean getDebugmode( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Returns false both when the flag was never set and when it was stored as false;
        // isDebugmodeSet tells these cases apart.
        return preferences.getBoolean(PREF_DEBUGMODE, false);
    }
    
    public static boolean isDebugmodeSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // True for any stored value, including an explicit false.
        return preferences.contains( PREF_DEBUGMODE );
    }

    public static void setDebugmode( Context context, boolean debugmode ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_DEBUGMODE, debugmode);
        // commit writes to disk synchronously on the calling thread and returns whether it
        // succeeded; that result is dropped here, although the in-memory value is updated either
        // way.
        editor.commit();
    }

    public static int getNetworkLimit( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // The stored string is parsed on each read: "5" becomes 5, while an empty or non-numeric
        // string throws NumberFormatException, and a key holding a non-String type makes getString
        // throw ClassCastException.
        return Integer.parseInt( preferences.getString(PREF_NETWORKLIMIT, DEFAULT_PREF_NETWORKLIMIT ) );
    }

    public static boolean isNetworkLimitSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Lets callers distinguish a stored "5" from the default 5, which getNetworkLimit reports
        // identically.
        return preferences.contains( PREF_NETWORKLIMIT );
    }

    public static void setNetworkLimit( Context context, int count ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Converted to text so that getNetworkLimit can parse it back; for example 12 is stored as
        // "12" and read as 12.
        editor.putString(PREF_NETWORKLIMIT, String.valueOf( count ));
        editor.commit();
    }

    public static int getIconCacheLimit( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Parsed like the network limit; the default "100" gives 100.
        return Integer.parseInt( preferences.getString(PREF_ICONCACHELIMIT, DEFAULT_PREF_ICONCACHELIMIT ) );
    }

    public static boolean isIconCacheLimitSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_ICONCACHELIMIT );
    }

    public static void setIconCacheLimit( Context context, int count ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as text to match the parse in getIconCacheLimit.
        editor.putString(PREF_ICONCACHELIMIT, String.valueOf( count ));
        editor.commit();
    }

    public static int getCacheLimit( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Same text-to-int parse as the other limits, so the same NumberFormatException applies to
        // bad stored text.
        return Integer.parseInt( preferences.getString(PREF_CACHELIMIT, DEFAULT_PREF_CACHELIMIT ) );
    }

    public static boolean isCacheLimitSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CACHELIMIT );
    }

    public static void setCacheLimit( Context context, int count ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Written as a string so the getter's Integer.parseInt round-trips the value.
        editor.putString(PREF_CACHELIMIT, String.valueOf( count ));
        editor.commit();
    }

    public static boolean getMemCache( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Falls back to DEFAULT_PREF_MEMCACHE, i.e. false, when nothing is stored.
        return preferences.getBoolean(PREF_MEMCACHE, DEFAULT_PREF_MEMCACHE );
    }

    public static boolean isMemCacheSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_MEMCACHE );
    }

    public static void setMemCache( Context context, boolean memCache ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MEMCACHE, memCache);
        editor.commit();
    }

    public static boolean getFileCache( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Falls back to true, so file caching is on until explicitly switched off.
        return preferences.getBoolean(PREF_FILECACHE, DEFAULT_PREF_FILECACHE );
    }

    public static boolean isFileCacheSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_FILECACHE );
    }

    public static void setFileCache( Context context, boolean fileCache ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_FILECACHE, fileCache);
        // An explicit false here makes isFileCacheSet true and overrides the true default.
        editor.commit();
    }

    public static String getServerUrl( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Returned exactly as stored, without any check that it forms a valid URL.
        return preferences.getString(PREF_SERVERURL, DEFAULT_PREF_SERVERURL );
    }

    public static boolean isServerUrlSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_SERVERURL );
    }

    public static void setServerUrl( Context context, String serverUrl ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Per the SharedPreferences editor contract, a null serverUrl removes the key, after which
        // getServerUrl returns the default again.
        editor.putString(PREF_SERVERURL, serverUrl);
        editor.commit();
    }

    public static boolean getCatalogItemSortDesc( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Defaults to false when the key is missing.
        return preferences.getBoolean(PREF_CATALOGITEMSORTDESC, DEFAULT_PREF_CATALOGITEMSORTDESC );
    }

    public static boolean isCatalogItemSortDescSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CATALOGITEMSORTDESC );
    }

    public static void setCatalogItemSortDesc( Context context, boolean catalogItemSortDesc ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_CATALOGITEMSORTDESC, catalogItemSortDesc);
        editor.commit();
    }

    public static String getMainDatabaseLocation( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Yields an empty string, not null, when the key is absent; isMainDatabaseLocationSet
        // separates unset from a stored empty value.
        return preferences.getString(PREF_MAINDATABASELOCATION, "" );
    }

    public static boolean isMainDatabaseLocationSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_MAINDATABASELOCATION );
    }

    public static void setMainDatabaseLocation( Context context, String mainDatabaseLocation ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // A null argument removes the entry instead of storing null.
        editor.putString(PREF_MAINDATABASELOCATION, mainDatabaseLocation);
        editor.commit();
    }

    public static String getThumbsDatabaseLocation( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Same empty-string fallback as the main database location.
        return preferences.getString(PREF_THUMBSDATABASELOCATION, "" );
    }

    public static boolean isThumbsDatabaseLocationSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_THUMBSDATABASELOCATION );
    }

    public static void setThumbsDatabaseLocation( Context context, String thumbsDatabaseLocation ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_THUMBSDATABASELOCATION, thumbsDatabaseLocation);
        editor.commit();
    }

    public static int getMode( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Read with getInt, so a String stored under this key, for example by setStringPref, makes
        // this throw ClassCastException.
        return preferences.getInt(PREF_MODE, DEFAULT_PREF_MODE );
    }

    public static boolean isModeSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_MODE );
    }

    public static void setMode( Context context, int mode ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Must stay putInt to match getInt in getMode.
        editor.putInt(PREF_MODE, mode);
        editor.commit();
    }

    public static int getFullscreenImageWidth( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Parses the stored text; with nothing stored, "1280" gives 1280.
        return Integer.parseInt( preferences.getString(PREF_FULLSCREEN_IMAGE_WIDTH, DEFAULT_PREF_FULLSCREEN_IMAGE_WIDTH ) );
    }

    public static boolean isFullscreenImageWidthSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_FULLSCREEN_IMAGE_WIDTH );
    }

    /**
     * Stores the given text verbatim without validation; only a decimal integer string keeps
     * getFullscreenImageWidth from throwing on the next read.
     */
    public static void setFullscreenImageWidth( Context context, String width ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FULLSCREEN_IMAGE_WIDTH, width);
        editor.commit();
    }

    public static int getFullscreenImageHeight( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // The default "960" parses to 960.
        return Integer.parseInt( preferences.getString(PREF_FULLSCREEN_IMAGE_HEIGHT, DEFAULT_PREF_FULLSCREEN_IMAGE_HEIGHT ) );
    }

    public static boolean isFullscreenImageHeightSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_FULLSCREEN_IMAGE_HEIGHT );
    }

    /**
     * As with the width, the text is stored unchecked and parsed only when read.
     */
    public static void setFullscreenImageHeight( Context context, String height ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FULLSCREEN_IMAGE_HEIGHT, height);
        editor.commit();
    }

    public static int getPreviewImageWidth( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Without a stored value this yields 320.
        return Integer.parseInt( preferences.getString(PREF_PREVIEW_IMAGE_WIDTH, DEFAULT_PREF_PREVIEW_IMAGE_WIDTH ) );
    }

    public static boolean isPreviewImageWidthSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_PREVIEW_IMAGE_WIDTH );
    }

    /**
     * Stored as given; a non-numeric string surfaces later as NumberFormatException in
     * getPreviewImageWidth.
     */
    public static void setPreviewImageWidth( Context context, String width ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PREVIEW_IMAGE_WIDTH, width);
        editor.commit();
    }

    public static int getPreviewImageHeight( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Without a stored value this yields 240.
        return Integer.parseInt( preferences.getString(PREF_PREVIEW_IMAGE_HEIGHT, DEFAULT_PREF_PREVIEW_IMAGE_HEIGHT ) );
    }

    public static boolean isPreviewImageHeightSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_PREVIEW_IMAGE_HEIGHT );
    }

    public static void setPreviewImageHeight( Context context, String height ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Same unchecked text storage as the other dimension setters.
        editor.putString(PREF_PREVIEW_IMAGE_HEIGHT, height);
        editor.commit();
    }

    // The stored value is the index into the enum's constants
    public static MediaserverType getMediaServerType( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // The text is parsed with Integer.valueOf and unboxed to int; with no entry, "2" gives 2.
        int value = Integer.valueOf( preferences.getString(PREF_MEDIASERVER_TYPE, DEFAULT_PREF_MEDIASERVER_TYPE) );
        // getEnumConstants lists constants in declaration order, so 2 picks the third; a negative
        // number or one at or past the constant count throws ArrayIndexOutOfBoundsException.
        return MediaserverType.class.getEnumConstants()[value];
     }

    public static void setMediaServerType( Context context, MediaserverType type ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Saves type.getValue() as text; getMediaServerType returns the same constant only while
        // each constant's getValue() equals its position in declaration order.
        editor.putString(PREF_MEDIASERVER_TYPE, String.valueOf( type.getValue() ) );
        editor.commit();
    }

    public static DownloadserverType getDownloadServerType( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Default "0" parses to 0 when the key is absent.
        int value = Integer.valueOf( preferences.getString(PREF_DOWNLOADSERVER_TYPE, DEFAULT_PREF_DOWNLOADSERVER_TYPE) );
        // Index 0 selects the first declared constant; an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        return DownloadserverType.class.getEnumConstants()[value];
     }

    public static void setDownloadServerType( Context context, DownloadserverType type ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // The stored getValue() is read back as a position, so it must equal the constant's
        // declaration index to round-trip.
        editor.putString(PREF_DOWNLOADSERVER_TYPE, String.valueOf( type.getValue() ));
        editor.commit();
    }

    public static String getHttpMediaserverUrl( Context context ) {
    	SharedPreferences preferences = getSharedPreferences( context );
        // Returned unchanged, with the default used only when the key is missing.
        return preferences.getString(PREF_HTTPMEDIASERVER_URL, DEFAULT_PREF_HTTPMEDIASERVER_URL );
    }

    public static boolean isHttpMediaserverUrlSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_HTTPMEDIASERVER_URL );
    }

    public static void setHttpMediaserverUrl( Context context, String httpmediaserver_url ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putString(PREF_HTTPMEDIASERVER_URL, httpmediaserver_url);
        editor.commit();
    }

    public static String getVideoSize( Context context ) {
    	SharedPreferences preferences = getSharedPreferences( context );
        // Returned as free text with "Original" as the fallback; no parsing happens here.
        return preferences.getString(PREF_VIDEOSIZE, DEFAULT_PREF_VIDEOSIZE );
    }

    public static boolean isVideoSizeSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_VIDEOSIZE );
    }

    public static void setVideoSize( Context context, String videosize ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, restoring the "Original" default on the next read.
        editor.putString(PREF_VIDEOSIZE, videosize);
        editor.commit();
    }

    public static String getTwonkyServerUrl( Context context ) {
    	SharedPreferences preferences = getSharedPreferences( context );
        // Falls back to DEFAULT_PREF_TWONKYSERVER_URL while the key is absent.
        return preferences.getString(PREF_TWONKYSERVER_URL, DEFAULT_PREF_TWONKYSERVER_URL );
    }

    public static boolean isTwonkyServerSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_TWONKYSERVER_URL );
    }

    public static void setTwonkyServerUrl( Context context, String twonkyserverUrl ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_TWONKYSERVER_URL, twonkyserverUrl);
        editor.commit();
    }

    public static int getTwonkyServerTimeout( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Reads the PREF_TWONKYSERVER_CACHE_EXPIRATION key and parses it; with nothing stored,
        // "15" gives 15.
        return Integer.parseInt( preferences.getString(PREF_TWONKYSERVER_CACHE_EXPIRATION, DEFAULT_PREF_TWONKYSERVER_CACHE_EXPIRATION ) );
    }

    public static boolean isTwonkyServerTimeoutSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_TWONKYSERVER_CACHE_EXPIRATION );
    }

    public static void setTwonkyServerTimeout( Context context, int count ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as text under the cache-expiration key so the getter's parse round-trips, for
        // example 30 to "30" to 30.
        editor.putString(PREF_TWONKYSERVER_CACHE_EXPIRATION, String.valueOf( count ));
        editor.commit();
    }

    public static String getCaCertificatePath( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Returns null while the key is absent, so callers must handle null.
        return preferences.getString(PREF_CA_CERTIFICATE_PATH, null );
    }

    public static boolean isCaCertificatePathSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CA_CERTIFICATE_PATH );
    }

    public static void setCaCertificatePath( Context context, String caCertificatePath ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CA_CERTIFICATE_PATH, caCertificatePath);
        editor.commit();
    }

    public static String getClientCertificatePath( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Null when absent, like the CA certificate path.
        return preferences.getString(PREF_CLIENT_CERTIFICATE_PATH, null );
    }

    public static boolean isClientCertificatePathSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CLIENT_CERTIFICATE_PATH );
    }

    public static void setClientCertificatePath( Context context, String clientCertificatePath ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CLIENT_CERTIFICATE_PATH, clientCertificatePath);
        editor.commit();
    }

    public static String getCertStorePassword( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Null when absent; the value is returned as stored.
        return preferences.getString(PREF_CERTSTORE_PASSWORD, null );
    }

    public static boolean isCertStorePasswordSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CERTSTORE_PASSWORD );
    }

    public static void setCertStorePassword( Context context, String certStorePassword ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CERTSTORE_PASSWORD, certStorePassword);
        editor.commit();
    }

    public static String getCifsDomain( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Null while unset; isCifsDomainSet reports whether any value exists.
        return preferences.getString(PREF_CIFS_DOMAIN, null );
    }

    public static boolean isCifsDomainSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CIFS_DOMAIN );
    }

    public static void setCifsDomain( Context context, String cifsDomain ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CIFS_DOMAIN, cifsDomain);
        editor.commit();
    }

    public static String getCifsUsername( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Returns null until a username is stored.
        return preferences.getString(PREF_CIFS_USERNAME, null );
    }

    public static boolean isCifsUsernameSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CIFS_USERNAME );
    }

    public static void setCifsUsername( Context context, String cifsUsername ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CIFS_USERNAME, cifsUsername);
        editor.commit();
    }

    public static String getCifsPassword( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Returns null until a password is stored.
        return preferences.getString(PREF_CIFS_PASSWORD, null );
    }

    public static boolean isCifsPasswordSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_CIFS_PASSWORD );
    }

    public static void setCifsPassword( Context context, String cifsPassword ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null removes the entry, after which getCifsPassword returns null and
        // isCifsPasswordSet returns false.
        editor.putString(PREF_CIFS_PASSWORD, cifsPassword);
        editor.commit();
    }

    public static String getStringPref( Context context, String prefName ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Reads any key as a String with a null fallback; a key holding another type, such as the
        // boolean debugmode or int mode, makes getString throw ClassCastException.
        return preferences.getString( prefName, null );
    }

    public static boolean isPrefSet( Context context, String prefName ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // Works for a key of any stored type, since contains does not check the type.
        return preferences.contains( prefName );
    }

    public static void setStringPref( Context context, String prefName, String prefValue ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // Writes any key as a String; using it on mode or a boolean key changes that key's type
        // and breaks its typed getter.
        editor.putString(prefName, prefValue);
        editor.commit();
    }

    public static boolean getUseExternalVideoPlayer( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // False when unset, taken from DEFAULT_PREF_USE_EXTERNAL_VIDEO_PLAYER.
        return preferences.getBoolean( PREF_USE_EXTERNAL_VIDEO_PLAYER, DEFAULT_PREF_USE_EXTERNAL_VIDEO_PLAYER );
    }

    public static boolean isUseExternalVideoPlayerSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_USE_EXTERNAL_VIDEO_PLAYER );
    }

    public static void setUseExternalVideoPlayer( Context context, boolean prefValue ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( PREF_USE_EXTERNAL_VIDEO_PLAYER, prefValue);
        editor.commit();
    }

    public static boolean getUseVideoHwDecoder( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        // True when unset, so the hardware decoder is used until this is written as false.
        return preferences.getBoolean( PREF_USE_VIDEO_HW_DECODER, DEFAULT_PREF_USE_VIDEO_HW_DECODER );
    }

    public static boolean isUseVideoHwDecoderSet( Context context ) {
        SharedPreferences preferences = getSharedPreferences( context );
        return preferences.contains( PREF_USE_VIDEO_HW_DECODER );
    }

    public static void setUseVideoHwDecoder( Context context, boolean prefValue ) {
        SharedPreferences prefs = getSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( PREF_USE_VIDEO_HW_DECODER, prefValue);
        // Committed synchronously like every other setter, so the next getUseVideoHwDecoder call
        // sees the new value.
        editor.commit();
    }
}
