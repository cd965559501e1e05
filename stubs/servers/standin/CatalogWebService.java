// Stand-in for the catalog's REST web service (IDBrowserService), which can't be had here: serves the sample catalog's main and thumbs SQLite databases and its photo folder over HTTP(S).
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * The api/Values/... requests the app sends in webservice mode, answered from the catalog, and
 * api/Media/PlaySecure?token=... (a token from GetMediaToken) streaming the file with HTTP Range.
 * UNC file paths \\host\share\dir\ map to photoDir/dir/.
 */
public class CatalogWebService extends NanoHTTPD {

    private static final String COUNTS = "(SELECT COUNT(*) FROM idCatalogItemDefinition d WHERE d.GUID = x.GUID) imageCount, "
            + "(SELECT COUNT(*) FROM idProp c WHERE c.ParentGUID = x.GUID) subPropertyCount";
    private static final String ITEMS = "SELECT i.GUID guid, i.FileName fileName, i.idFileType fileType, f.FilePath filePath, "
            + "i.idHasRecipe hasRecipe FROM idCatalogItem i JOIN idFilePath f ON f.GUID = i.PathGUID WHERE ";
    // Properties matching a filter, each with its path of names from the category down.
    private static final String RECURSIVE = "WITH RECURSIVE up(guid, name, parent, path) AS ("
            + "SELECT p.GUID, p.PropName, p.ParentGUID, p.PropName FROM idProp p WHERE %s "
            + "UNION ALL SELECT up.guid, up.name, x.ParentGUID, x.PropName || '::' || up.path FROM up JOIN idProp x ON x.GUID = up.parent) "
            + "SELECT up.guid guid, up.name name, c.CategoryName || '::' || up.path fullRecursivePath "
            + "FROM up JOIN idPropCategory c ON c.GUID = up.parent ORDER BY up.name";

    private final Connection main;
    private final Connection thumbs;
    private final File photoDir;
    private final Map<String, String> mediaTokens = new ConcurrentHashMap<>();
    private boolean secure;

    private CatalogWebService(File mainDb, File thumbsDb, File photoDir, int port) throws SQLException {
        super("127.0.0.1", port);
        this.main = DriverManager.getConnection("jdbc:sqlite:" + mainDb.getAbsolutePath());
        this.thumbs = DriverManager.getConnection("jdbc:sqlite:" + thumbsDb.getAbsolutePath());
        this.photoDir = photoDir;
    }

    /** Plain HTTP on 127.0.0.1, a free port. */
    public static CatalogWebService start(File mainDb, File thumbsDb, File photoDir) throws Exception {
        return start(mainDb, thumbsDb, photoDir, 0, null, null, null);
    }

    /** HTTPS on 127.0.0.1, a free port, requiring a client certificate signed by a CA of the trust store. */
    public static CatalogWebService startSecure(File mainDb, File thumbsDb, File photoDir, File keyStore, char[] password,
                                                File trustStore) throws Exception {
        return start(mainDb, thumbsDb, photoDir, 0, keyStore, password, trustStore);
    }

    private static CatalogWebService start(File mainDb, File thumbsDb, File photoDir, int port, File keyStore, char[] password,
                                           File trustStore) throws Exception {
        CatalogWebService server = new CatalogWebService(mainDb, thumbsDb, photoDir, port);
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keyStore, password), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStore.getInstance(trustStore, password));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // NanoHTTPD's makeSecure turns client authentication off, so the sockets are made here.
            server.setServerSocketFactory(() -> {
                SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
                socket.setNeedClientAuth(true);
                return socket;
            });
            server.secure = true;
        }
        server.start(SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public int getPort() {
        return getListeningPort();
    }

    /** The server URL for the app's login screen, e.g. http://127.0.0.1:8080 */
    public String url() {
        return (secure ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    @Override
    public void stop() {
        super.stop();
        try {
            main.close();
            thumbs.close();
        } catch (SQLException ignored) {
        }
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        try {
            if (path.equals("api/Media/PlaySecure")) {
                String guid = mediaTokens.get(String.valueOf(session.getParms().get("token")));
                return guid == null ? notFound() : serveFile(localFile(guid), session.getHeaders().get("range"));
            }
            if (!path.startsWith("api/Values/")) {
                return notFound();
            }
            String[] p = path.substring("api/Values/".length()).split("/");
            switch (p[0] + "/" + (p.length - 1)) {
                case "GetImageProperties/0":
                    return json(rows(main, "SELECT GUID guid, CategoryName name, " + COUNTS + " FROM idPropCategory x ORDER BY CategoryName"));
                case "GetImageProperties/1":
                    return json(rows(main, "SELECT GUID guid, PropName name, " + COUNTS + " FROM idProp x WHERE ParentGUID = ? ORDER BY PropName", p[1]));
                case "GetImagePropertyThumbnail/2":
                    return image(main, "SELECT idImage FROM " + (Boolean.parseBoolean(p[2]) ? "idPropCategory" : "idProp") + " WHERE GUID = ?", p[1]);
                case "GetFilePaths/0":
                    return json(rows(main, "SELECT GUID guid, MediumName mediumName, FilePath path, RootName rootName, "
                            + "(SELECT COUNT(*) FROM idCatalogItem i WHERE i.PathGUID = f.GUID) imageCount FROM idFilePath f ORDER BY FilePath"));
                case "GetCatalogItems/2":
                    // The property, and with includeSubitems=true all its descendants.
                    return json(rows(main, "WITH RECURSIVE t(g) AS (SELECT ? UNION SELECT p.GUID FROM idProp p JOIN t ON p.ParentGUID = t.g WHERE ?) "
                                    + ITEMS + "i.GUID IN (SELECT CatalogItemGUID FROM idCatalogItemDefinition WHERE GUID IN t)" + order(p[1]),
                            p[2], "true".equals(session.getParms().get("includeSubitems")) ? 1 : 0));
                case "GetCatalogItemsByFilePath/2":
                    return json(rows(main, ITEMS + "i.PathGUID = ?" + order(p[1]), p[2]));
                case "GetImageThumbnail/2":
                    return image(thumbs, "SELECT idThumb FROM idThumbs WHERE ImageGUID = ? AND idType = ?", p[2], p[1]);
                case "GetResizedImage/3":
                    return resized(p[3], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                case "GetImage/1":
                case "GetFile/1":
                    return serveFile(localFile(p[1]), session.getHeaders().get("range"));
                case "GetImageInfo/1":
                    return imageInfo(p[1]);
                case "GetCatalogItemImageProperties/1":
                    return json(rows(main, String.format(RECURSIVE, "p.GUID IN (SELECT GUID FROM idCatalogItemDefinition WHERE CatalogItemGUID = ?)"), p[1]));
                case "SearchImageProperties/1":
                    return json(rows(main, String.format(RECURSIVE, "p.PropName LIKE ?"), "%" + p[1] + "%"));
                case "AddCatalogItemDefinition/2":
                    return ok(update("INSERT INTO idCatalogItemDefinition (GUID, CatalogItemGUID) SELECT ?1, ?2 "
                            + "WHERE EXISTS (SELECT 1 FROM idProp WHERE GUID = ?1) AND EXISTS (SELECT 1 FROM idCatalogItem WHERE GUID = ?2) "
                            + "AND NOT EXISTS (SELECT 1 FROM idCatalogItemDefinition WHERE GUID = ?1 AND CatalogItemGUID = ?2)", p[1], p[2]));
                case "DeleteCatalogItemDefinition/2":
                    return ok(update("DELETE FROM idCatalogItemDefinition WHERE GUID = ? AND CatalogItemGUID = ?", p[1], p[2]));
                case "AddImageProperty/2":
                    String guid = UUID.randomUUID().toString().toUpperCase();
                    if (update("INSERT INTO idProp (GUID, PropName, ParentGUID) SELECT ?1, ?2, ?3 WHERE EXISTS "
                            + "(SELECT 1 FROM idPropCategory WHERE GUID = ?3 UNION SELECT 1 FROM idProp WHERE GUID = ?3)", guid, p[1], p[2]) == 0) {
                        return notFound();
                    }
                    return json(rows(main, "SELECT GUID guid, PropName name, " + COUNTS + " FROM idProp x WHERE GUID = ?", guid).get(0));
                case "GetMediaToken/1":
                    if (rows(main, "SELECT GUID FROM idCatalogItem WHERE GUID = ?", p[1]).isEmpty()) {
                        return notFound();
                    }
                    String token = UUID.randomUUID().toString();
                    mediaTokens.put(token, p[1]);
                    return json(Map.of("token", token));
                default:
                    return notFound();
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static String order(String sortDesc) {
        return " ORDER BY i.DateTimeStamp" + (Boolean.parseBoolean(sortDesc) ? " DESC" : "");
    }

    private Response imageInfo(String guid) throws SQLException {
        List<Map<String, Object>> info = rows(main, "SELECT ImageName imageName, FileSize fileSize, idFileType fileType, UDF2 imageResolution, "
                + "Rating rating, strftime('%Y-%m-%dT%H:%M:%S', DateTimeStamp) timestamp, idGPSLat gpsLat, idGPSLon gpsLon FROM idCatalogItem WHERE GUID = ?", guid);
        if (info.isEmpty()) {
            return notFound();
        }
        info.get(0).put("xmpProperties", rows(main, "SELECT ContentGroup name, ContentValue value FROM idSearchData "
                + "WHERE RelatedGUID = ? AND ContentType = 'XMP'", guid));
        return json(info.get(0));
    }

    /** The item's file under the photo folder, or null. */
    private File localFile(String guid) throws SQLException {
        List<Map<String, Object>> r = rows(main, "SELECT f.FilePath path, i.FileName name FROM idCatalogItem i "
                + "JOIN idFilePath f ON f.GUID = i.PathGUID WHERE i.GUID = ?", guid);
        if (r.isEmpty()) {
            return null;
        }
        String dir = String.valueOf(r.get(0).get("path")).replaceFirst("^\\\\\\\\[^\\\\]+\\\\[^\\\\]+", "").replace('\\', '/');
        File file = new File(new File(photoDir, dir), String.valueOf(r.get(0).get("name")));
        return file.isFile() ? file : null;
    }

    /** The file, or the byte range asked for (206); the Twonky stand-in serves its files through this too. */
    static Response serveFile(File file, String range) throws IOException {
        if (file == null || !file.isFile()) {
            return notFound();
        }
        long length = file.length(), start = 0, end = length - 1;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + length);
                return r;
            }
        }
        InputStream in = new FileInputStream(file);
        in.skip(start);
        Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                getMimeTypeForFile(file.getName()), in, end - start + 1);
        r.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return r;
    }

    /** The item's image scaled to fit width x height, as JPEG. */
    private Response resized(String guid, int width, int height) throws Exception {
        File file = localFile(guid);
        BufferedImage source = file == null ? null : ImageIO.read(file);
        if (source == null) {
            return notFound();
        }
        double scale = Math.min(width / (double) source.getWidth(), height / (double) source.getHeight());
        BufferedImage target = new BufferedImage(Math.max(1, (int) Math.round(source.getWidth() * scale)),
                Math.max(1, (int) Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, target.getWidth(), target.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "jpg", out);
        return bytes("image/jpeg", out.toByteArray());
    }

    private Response image(Connection db, String sql, Object... args) throws SQLException {
        List<Map<String, Object>> r = rows(db, sql, args);
        byte[] b = r.isEmpty() ? null : (byte[]) r.get(0).values().iterator().next();
        if (b == null) {
            return notFound();
        }
        return bytes(b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
    }

    private static Response bytes(String mime, byte[] b) {
        return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(b), b.length);
    }

    /** The app asks Add/DeleteCatalogItemDefinition for XML and checks for the text OK. */
    private static Response ok(int changed) {
        return changed == 0 ? notFound() : newFixedLengthResponse(Response.Status.OK, "application/xml", "<string>OK</string>");
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private static Response json(Object o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", toJson(o));
    }

    private static String toJson(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) {
            return ((List<?>) o).stream().map(CatalogWebService::toJson).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            st.setObject(i + 1, args[i]);
        }
        return st;
    }

    private static List<Map<String, Object>> rows(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(db, sql, args); ResultSet rs = st.executeQuery()) {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        }
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(main, sql, args)) {
            return st.executeUpdate();
        }
    }

    /** Args: main.db thumbs.db photoDir port [serverKeyStore password trustStore] */
    public static void main(String[] args) throws Exception {
        boolean https = args.length > 6;
        CatalogWebService server = start(new File(args[0]), new File(args[1]), new File(args[2]), Integer.parseInt(args[3]),
                https ? new File(args[4]) : null, https ? args[5].toCharArray() : null, https ? new File(args[6]) : null);
        System.out.println("Catalog web service at " + server.url());
        Thread.currentThread().join();
    }
}
