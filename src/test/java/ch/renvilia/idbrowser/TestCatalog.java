/*
 * Rebuilds the sample catalog's two SQLite databases from SQL scripts, each time into a fresh or
 * reused folder. The constructor builds main.db and then thumbs.db, deleting each file first so
 * that the result depends on the script alone. The public fields hand tests the built files and
 * the photo folder, which is used in place and never copied.
 */
package ch.renvilia.idbrowser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helper: builds the sample catalog (main.db and thumbs.db) from stubs/catalog/*.sql in a folder
 * and names the folder with its photos (stubs/catalog/photos, holding the files of \\127.0.0.1\photos\).
 */
public final class TestCatalog {

    /**
     * The path is resolved against the working directory once, when the class loads, so tests must
     * run from the project root.
     */
    public static final File SOURCE = new File("stubs/catalog").getAbsoluteFile();

    public final File mainDb;
    public final File thumbsDb;
    /**
     * Every catalog points at the same photo folder in the source tree, so a test must not change
     * these files.
     */
    public final File photos = new File(SOURCE, "photos");

    private TestCatalog(File dir) throws IOException, SQLException {
        mainDb = build(new File(dir, "main.db"), "main.sql");
        thumbsDb = build(new File(dir, "thumbs.db"), "thumbs.sql");
    }

    /** Builds both databases in a new temporary folder. */
    public static TestCatalog build() throws IOException, SQLException {
        return new TestCatalog(Files.createTempDirectory("catalog").toFile());
    }

    /** Builds both databases in the given folder, replacing older ones. */
    public static TestCatalog build(File dir) throws IOException, SQLException {
        return new TestCatalog(dir);
    }

    private static File build(File db, String script) throws IOException, SQLException {
        // Without the delete, the script would run on top of the tables of an older build in the
        // same folder.
        Files.deleteIfExists(db.toPath());
        String sql = new String(Files.readAllBytes(new File(SOURCE, script).toPath()), StandardCharsets.UTF_8);
        // The sqlite-jdbc driver creates the database file when it does not exist yet.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             Statement s = c.createStatement()) {
            // sqlite-jdbc runs every statement of the script in one call
            s.executeUpdate(sql);
        }
        return db;
    }
}
