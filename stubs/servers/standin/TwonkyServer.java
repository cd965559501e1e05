// Stand-in for a Twonky media server: answers the JSON browse feed (?fmt=json) that TwonkyServerPathMatcher walks and serves the files of a photo folder.
package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * Browse tree: ROOT lists the servers, ROOT/local the media types, ROOT/local/&lt;type&gt; holds
 * "By Folder", ROOT/local/&lt;type&gt;/folders/&lt;dir&gt; lists files (first) and sub-folders of
 * photoDir/&lt;dir&gt;, /files/&lt;path&gt; serves a file, with byte ranges.
 */
public class TwonkyServer extends NanoHTTPD {
    public static final String ROOT = "/nmc/rss/server";
    private static final String[] MEDIA_TYPES = {"Video", "Photos"};
    private final File photoDir;

    public TwonkyServer(File photoDir, int port) {
        super("127.0.0.1", port);
        this.photoDir = photoDir;
    }

    /** Starts a server for tests on 127.0.0.1 with a free port; its root URL is http://127.0.0.1:getPort()/nmc/rss/server. */
    public static TwonkyServer start(File photoDir) throws IOException {
        TwonkyServer server = new TwonkyServer(photoDir, 0);
        server.start(SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public int getPort() {
        return getListeningPort();
    }

    /** Arguments: photo folder [port]. */
    public static void main(String[] args) throws IOException {
        TwonkyServer server = new TwonkyServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Twonky stand-in: http://127.0.0.1:" + server.getPort() + ROOT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The query string is never read here, so every browse path answers JSON whether or not
        // fmt=json is given, unlike Twonky, whose /nmc/rss feeds answer RSS XML unless fmt=json is
        // asked for.
        String path = session.getUri();
        String base = "http://" + session.getHeaders().get("host");
        try {
            JSONArray items = new JSONArray();
            if (path.startsWith("/files/")) {
                return CatalogWebService.serveFile(new File(photoDir, path.substring("/files/".length())), session.getHeaders().get("range"));
            } else if (path.equals(ROOT)) {
                items.put(folder(base, "Twonky stand-in", ROOT + "/local").put("server", new JSONObject().put("isInternalDevice", true)));
                items.put(folder(base, "Renderer", ROOT + "/renderer").put("server", new JSONObject().put("isInternalDevice", false)));
            } else if (path.equals(ROOT + "/local")) {
                for (String type : MEDIA_TYPES) {
                    items.put(folder(base, type, ROOT + "/local/" + type));
                }
            } else if (path.matches(ROOT + "/local/(" + String.join("|", MEDIA_TYPES) + ")")) {
                items.put(folder(base, "By Folder", path + "/folders"));
            } else if (path.matches(ROOT + "/local/[^/]+/folders(/.*)?")) {
                String dir = path.replaceFirst(ROOT + "/local/[^/]+/folders/?", "");
                File[] children = new File(photoDir, dir).listFiles();
                if (children == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                Arrays.sort(children);
                // Files come before folders: the path matcher reads meta of every item ahead of the match.
                for (File child : children) {
                    if (child.isFile()) {
                        String name = child.getName();
                        int dot = name.lastIndexOf('.');
                        String fileUrl = url(base, "/files/" + dir + (dir.isEmpty() ? "" : "/") + name);
                        JSONObject meta = new JSONObject().put("dc:title", dot > 0 ? name.substring(0, dot) : name)
                                .put("pv:extension", dot > 0 ? name.substring(dot + 1) : "")
                                .put("res", new JSONArray().put(new JSONObject().put("value", fileUrl)));
                        items.put(new JSONObject().put("title", meta.getString("dc:title")).put("meta", meta)
                                .put("enclosure", new JSONObject().put("url", fileUrl)));
                    }
                }
                for (File child : children) {
                    if (child.isDirectory()) {
                        items.put(folder(base, child.getName(), path + "/" + child.getName()));
                    }
                }
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            JSONObject feed = new JSONObject().put("title", path).put("item", items);
            return newFixedLengthResponse(Response.Status.OK, "application/json", feed.toString());
        } catch (JSONException | IOException | URISyntaxException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static JSONObject folder(String base, String title, String path) throws JSONException, URISyntaxException {
        return new JSONObject().put("title", title)
                .put("enclosure", new JSONObject().put("url", url(base, path)));
    }

    private static String url(String base, String path) throws URISyntaxException {
        return new URI("http", base.substring("http://".length()), path, null, null).toASCIIString();
    }
}
