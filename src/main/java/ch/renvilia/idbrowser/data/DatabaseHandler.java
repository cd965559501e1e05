/*
 * Reads a local SQLite catalog database through one SQLiteOpenHelper per file path, handed out by
 * getInstance. init must run first: it records the catalog version from idVersionInfo and builds
 * the cv_ cache tables from SQL stored in string resources. getImageProperties and getFilePaths
 * query those cache tables, so they fail if init was skipped. getXmpProperties chooses between two
 * tables by that stored version. Every query method opens the readable database, copies cursor
 * rows into plain data objects and closes the cursor before returning.
 */
package ch.renvilia.idbrowser.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The helper is always opened with version 1, so schema changes are never driven by
 * SQLiteOpenHelper's versioning.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Maps each database path to its single helper and stays null until the first getInstance
     * call.
     */
    private static HashMap<String, DatabaseHandler> instance;
    /**
     * Stays 0 when idVersionInfo is missing or empty, which makes getXmpProperties take the
     * idImageXMP branch.
     */
    private int databaseVersion;

    /**
     * Synchronized so that two threads asking for the same path cannot both create a helper; later
     * calls with that path return the cached one and ignore their context.
     */
    public static synchronized DatabaseHandler getInstance(Context context,
                                                           String databasePath) {
        if (DatabaseHandler.instance == null) {
            DatabaseHandler.instance = new HashMap<String, DatabaseHandler>();
        }
        if (!DatabaseHandler.instance.containsKey(databasePath)) {
            DatabaseHandler.instance.put(databasePath, new DatabaseHandler(context, databasePath));
        }

        return DatabaseHandler.instance.get(databasePath);
    }

    public DatabaseHandler(Context context, String databasePath) {
        super(context, databasePath, null, 1);
    }

    /**
     * Must run before the query methods, because it both loads databaseVersion and creates the
     * cache tables those methods read.
     */
    public void init(Resources resources) {
        SQLiteDatabase db = this.getReadableDatabase();

        // check database version
        if (this.tableExists(db, "idVersionInfo")) {
            Cursor cursor = db.rawQuery("SELECT VersionNr FROM idVersionInfo",
                    null);
            // Only the first row is read; if the table has no rows, databaseVersion keeps its
            // previous value.
            if (cursor.moveToFirst()) {
                this.databaseVersion = cursor.getInt(0);
            }
            cursor.close();
        }

        // create cache tables if not exist
        this.createCacheTables(db, resources);
    }

    /**
     * SQLiteOpenHelper calls this when the file's user_version is 0, which also covers an existing
     * catalog never opened by this helper. The thumbnail index is then added once, and the version
     * becomes 1, so it is not rebuilt on later opens.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (this.tableExists(db, "idThumbs")) {
            // Checked separately because the table may already carry the index, and CREATE INDEX
            // without IF NOT EXISTS would throw.
            if (!this.indexExists(db, "idThumbs_ImageGUID_idType")) {
                db.execSQL("CREATE INDEX idThumbs_ImageGUID_idType ON idThumbs (ImageGUID, idType)");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // create cache tables
    private void createCacheTables(SQLiteDatabase db, Resources resources) {
        // create cv_PropCategory2
        if (!this.tableExists(db, "cv_PropCategory2")) {
            db.execSQL(resources.getString(R.string.sql_cv_PropCategory2));
        }
        // create cv_Prop2
        if (!this.tableExists(db, "cv_Prop2")) {
            db.execSQL(resources.getString(R.string.sql_cv_Prop2));
        }
        // create cv_idFilePath
        if (this.tableExists(db, "idFilePath")) {
            if (!this.tableExists(db, "cv_idFilePath")) {
                db.execSQL(resources.getString(R.string.sql_cv_idFilePath));
            }
        }
    }

    /**
     * Any sqlite_master row whose tbl_name matches counts, and index rows carry their table's name
     * too; DISTINCT collapses those to one row.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                + tableName + "'", null);
        boolean result = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    private boolean indexExists(SQLiteDatabase db, String indexName) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' and name='" + indexName + "' ORDER BY name", null);
        boolean result = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * A null parentGuid lists the top-level categories, except the one named Internal, from
     * cv_PropCategory2. Otherwise it lists the children of that parent from cv_Prop2. Both queries
     * return columns in the order the ImageProperty constructor takes them: GUID, name, photo
     * count, sub-property count.
     */
    public List<ImageProperty> getImageProperties(String parentGuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<ImageProperty> list = new ArrayList<>();

        String sql = parentGuid == null ? "SELECT GUID, CategoryName, idPhotoCount, idSupPropertyCount FROM cv_PropCategory2 WHERE CategoryName <> \"Internal\" ORDER BY CategoryName" : "SELECT GUID, PropName, idPhotoCount, idSupPropertyCount FROM cv_Prop2 WHERE ParentGUID = ? ORDER BY PropName";
        String[] args = parentGuid == null ? null : new String[]{parentGuid};
        Cursor cursor = db.rawQuery(sql, args);
        // moveToFirst guards the do-while, so an empty result gives an empty list rather than
        // null.
        if (cursor.moveToFirst()) {
            do {
                list.add(new ImageProperty(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3)
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public ArrayList<FilePath> getFilePaths() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<FilePath> list = new ArrayList<>();

        String sql = "SELECT guid, MediumName, FilePath, RootName, ImageCount FROM cv_idFilePath";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(new FilePath(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4)
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Picks the category or property cache table by isCategory. A null isCategory throws on
     * unboxing. Returns null when no row matches the GUID.
     */
    public byte[] getImagePropertyThumbnail(String guid, Boolean isCategory) {
        SQLiteDatabase db = this.getReadableDatabase();

        String sql;
        if (isCategory) {
            sql = "SELECT idImage FROM cv_PropCategory2 WHERE GUID = ?";
        } else {
            sql = "SELECT idImage FROM cv_Prop2 WHERE GUID = ?";
        }
        // String.valueOf turns a null guid into the text "null", which is then bound as the
        // parameter.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid)});
        byte[] thumbnail = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();

        return thumbnail;
    }

    /**
     * Follows idCatalogItemDefinition to the item and then to its folder, returning the items
     * assigned to the given definition GUID, oldest first unless sortByTimestampDesc.
     */
    public List<CatalogItem> getCatalogItemsByImageProperty(Boolean sortByTimestampDesc, String guid) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<CatalogItem> list = new ArrayList<>();

        String sql = "SELECT idCatalogItemDefinition.CatalogItemGUID, idCatalogItem.FileName, idCatalogItem.idFileType, idFilePath.FilePath, idCatalogItem.idHasRecipe FROM idCatalogItemDefinition JOIN idCatalogItem on idCatalogItem.GUID = idCatalogItemDefinition.CatalogItemGUID JOIN idFilePath on idFilePath.GUID = idCatalogItem.PathGUID WHERE idCatalogItemDefinition.GUID = ? ORDER BY idCatalogItem.DateTimeStamp";
        // Appending DESC works only because ORDER BY is the final clause of the query.
        if (sortByTimestampDesc) {
            sql += " DESC";
        }
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid)});

        if (cursor.moveToFirst()) {
            do {
                list.add(new CatalogItem(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4)
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Same column layout as getCatalogItemsByImageProperty, so both fill CatalogItem identically;
     * here the items are selected by their folder's GUID.
     */
    public List<CatalogItem> getCatalogItemsByFilePath(Boolean sortByTimestampDesc, String guid) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<CatalogItem> list = new ArrayList<>();

        String sql = "SELECT idCatalogItem.GUID, idCatalogItem.FileName, idCatalogItem.idFileType, idFilePath.FilePath, idCatalogItem.idHasRecipe FROM idCatalogItem JOIN idFilePath on idFilePath.GUID = idCatalogItem.PathGUID WHERE idFilePath.guid = ? ORDER BY idCatalogItem.DateTimeStamp";
        if (sortByTimestampDesc) {
            sql += " DESC";
        }
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid)});

        if (cursor.moveToFirst()) {
            do {
                list.add(new CatalogItem(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4)
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * This lookup on ImageGUID and idType is the one the index added in onCreate covers. Returns
     * null when no thumbnail of that type exists.
     */
    public byte[] getImageThumbnail(String guid, String type) {
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT idThumb FROM idThumbs WHERE ImageGUID = ? AND idType = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid), String.valueOf(type)});
        byte[] thumbnail = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();

        return thumbnail;
    }

    /**
     * Returns null when no catalog item has this GUID. DateTimeStamp is reformatted via
     * StaticFunctions before it is stored in ImageInfo.
     */
    public ImageInfo getImageInfo(String guid) {
        SQLiteDatabase db = this.getReadableDatabase();
        ImageInfo imageInfo = null;

        String sql = "SELECT ImageName, ImageDescription, UDF2, idFileType, DateTimeStamp, FileSize, Rating, idGPSLat, idGPSLon FROM idCatalogItem WHERE GUID = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid)});
        if (cursor.moveToFirst()) {
            imageInfo = new ImageInfo(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    StaticFunctions.formatSqliteDatetime(cursor.getString(4)),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getDouble(7),
                    cursor.getDouble(8),
                    null);
        }
        // The XMP list is loaded by a second query only for a found item; the constructor receives
        // null in its place until then.
        if (imageInfo != null) {
            imageInfo.setXmpProperties(this.getXmpProperties(guid));
        }
        cursor.close();

        return imageInfo;
    }

    public List<XmpProperty> getXmpProperties(String guid) {
        String sql;
        // Catalogs reporting a version above 2829 read XMP pairs from idSearchData rows of
        // ContentType XMP; otherwise the pairs come from idImageXMP. Both yield a name and a value
        // per row.
        if (this.databaseVersion > 2829) {
            sql = "SELECT ContentGroup, ContentValue FROM idSearchData WHERE RelatedGUID = ? AND ContentType = \"XMP\"";
        } else {
            sql = "SELECT XMP_Property, XMP_Value FROM idImageXMP WHERE ImageGUID = ?";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(guid)});
        List<XmpProperty> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                list.add(new XmpProperty(
                        cursor.getString(0),
                        cursor.getString(1)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Returns 0 until init has read a version row.
     */
    public int getDatabaseVersion() {
        return databaseVersion;
    }
}
