/*
 * Serves one SMB file, read through jcifs, over HTTP on the loopback address, with byte ranges, an
 * ETag and If-None-Match checks. setStreamInfo must run before any request, since serve reads the
 * file and MIME type from static fields shared by every instance. Each request opens its own SMB
 * stream. serve answers 206 for a satisfiable range, 416 for a start past the end, 304 when
 * If-None-Match equals the ETag, otherwise 200 with the whole file, and 403 when an SMB read
 * fails.
 */
package ch.renvilia.idbrowser.mediaserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class StreamingWebServer extends NanoHTTPD {
	private static SmbFile smbFile;
    private static String mimeType;
    private static final String TAG = "StreamingWebServer";
	
	public StreamingWebServer() {
		super("127.0.0.1", 0);
		
		// These jcifs settings apply to the whole process: host names resolve by DNS alone and DFS
		// referrals are not followed.
		Config.setProperty("jcifs.resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
	}

	public int getPort() {
		return super.getListeningPort();
	}

    /**
     * Because both fields are static, the new file and MIME type apply to every later request on
     * any instance.
     */
    public void setStreamInfo(String smbUri, String domain, String username, String password, String mimeType) throws MalformedURLException, SmbException, UnknownHostException, FileNotFoundException {
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, password);
        smbFile = new SmbFile(smbUri, auth);
        StreamingWebServer.mimeType = mimeType;
    }

    /**
     * All three helpers add Accept-Ranges so clients know they may send range requests; this one
     * streams the body chunked.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message) {
        Response res = newChunkedResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, InputStream message, long length) {
        Response res = newFixedLengthResponse(status, mimeType, message, length);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    @Override
	public Response serve(IHTTPSession session) {
		long len, newLen;
		String range;
		long startFrom = 0, endAt = -1, responseLength = 0;
		Response res;
		InputStream stream;
		try {
            // The ETag changes whenever the path, modification time or size changes, so a client
            // holding an older copy gets the full body again.
            String etag = Integer.toHexString((smbFile.getPath()+smbFile.lastModified()+smbFile.length()).hashCode());
            range = session.getHeaders().get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					try {
						// For "bytes=100-", minus is 3 and startFrom becomes 100, then parsing the
						// empty end throws and endAt stays -1; for "bytes=-500", minus is 0, so
						// the range is served from byte 0.
						int minus = range.indexOf('-');
						if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
					} catch (NumberFormatException ignored) { }
				}
			}

            // Each request opens its own stream at offset 0, so requests on other server threads
            // read theirs undisturbed. The response closes it once sent; an unsent one is closed here.
			stream = initStream();

			len = smbFile.length();
			if (range != null && startFrom >= 0) {
                // A start at or past the end cannot be served; the stream is closed here because
                // no response will take ownership of it.
                if (startFrom >= len) {
                    cleanupStreams(stream);
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + len);
                    res.addHeader("ETag", etag);
				} else {
                    // An open or overlong range ends at the file's last byte.
                    if (endAt < 0 || endAt >= len) {
                        // With len 1000 and "bytes=100-", endAt becomes 999, newLen 900, and
                        // Content-Range reads "bytes 100-999/1000".
                        endAt = len - 1;
                    }
                    newLen = endAt - startFrom + 1;
                    // A reversed range such as 500-100 would give -399, so it becomes an empty
                    // body.
                    if (newLen < 0) { newLen = 0; }

                    responseLength = newLen;
                    // The stream must be positioned at the range start before it is handed to the
                    // response.
                    stream.skip(startFrom);

                    // A fixed-length body sends only the range's bytes, not the rest of the file.
                    res = createResponse(Response.Status.PARTIAL_CONTENT, mimeType, stream, responseLength);
                    res.addHeader("Content-Length", "" + responseLength);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + len);
                    res.addHeader("ETag", etag);
				}
			} else {
                // Only requests without any Range header reach this check; any Range header, even
                // one not starting with "bytes=", takes the branch above.
                if (etag.equals(session.getHeaders().get("if-none-match"))){
                    cleanupStreams(stream);
                    res = createResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                } else {
                    res = createResponse(Response.Status.OK, mimeType, stream);
                    res.addHeader("Content-Length", "" + len);
                    res.addHeader("ETag", etag);
                }
			}
		} catch(IOException ioe) {
			// Any IOException from SMB access or from skipping becomes 403 with a plain-text body.
			res = createResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
		}
		return res;
	}

    /**
     * Closes a stream only on paths where no response will take it; null is ignored.
     */
    private void cleanupStreams(InputStream stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Opens a fresh stream at offset 0 on each call; callers position it themselves.
     */
    private InputStream initStream() throws FileNotFoundException, SmbException, MalformedURLException, UnknownHostException {
        return new SmbFileInputStream(smbFile);
    }
}
