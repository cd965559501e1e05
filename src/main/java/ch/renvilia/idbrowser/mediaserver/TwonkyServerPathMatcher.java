/*
 * Walks a Twonky server's JSON browse tree, one asynchronous AQuery request per level, to find the
 * stream URL of a file given by a backslash-separated path. Each response arrives in jsonCallback,
 * which uses currentPosition as the step counter. Step 1 picks the internal server from the root
 * listing, step 2 the mediaType folder and step 3 "By Folder". Later steps follow the path
 * segments down to the file. Every end of the walk calls TwonkyServerPathMatchFound or
 * TwonkyServerPathMatchError and sets running to false. One instance holds the state of one walk,
 * and StartMatch resets it.
 */
package ch.renvilia.idbrowser.mediaserver;

import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwonkyServerPathMatcher {
	private AQuery aq;
	private TwonkyServerPathMatcherResult callback;
	private String[] fileUrlSplit;
	private int currentPosition;
	private Uri jsonRootUri;
	private boolean running;
	private String mediaType;
	private long expire;
	private Object[] userdata;
	
	public TwonkyServerPathMatcher(AQuery androidQuery, TwonkyServerPathMatcherResult callback){
		this.aq = androidQuery;
		this.callback = callback;
	}

	public void StartMatch(String url, String filePath, String mediaType, long expire, Object[] userdata) {
		this.jsonRootUri = Uri.parse(url).buildUpon().appendQueryParameter("fmt", "json").build();
		// For \\srv\share\dir\a.mp4 the split gives "", "", "srv", "share", "dir", "a.mp4"; the
		// walk reads from index 4, so the server and share parts are skipped.
		this.fileUrlSplit = filePath.split("\\\\");
		this.mediaType = mediaType;
		this.expire = expire;
		this.userdata = userdata;
		// Starting at 1 for the root listing, the counter reaches 4 after the three fixed steps,
		// which is the first path segment used.
		this.currentPosition = 1;
		this.running = true;
		// AQuery calls the method named here back, so jsonCallback must stay public with this name
		// and signature; expire is passed to every request of the walk.
		aq.ajax(this.jsonRootUri.toString(), JSONObject.class, expire, this, "jsonCallback");
	}

	/**
	 * url is the address just fetched; the loop check below compares the next folder URL with it.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		Uri tmpUri = null;
		String folderUrl;
		
		try {
			if(json != null) {
				switch(currentPosition){
				case 1:
					// Find the internal Twonky server on the root media node
					folderUrl = getTwonkyServer(json);
					// fmt=json is added to every folder URL so the next listing also comes back as
					// JSON.
					tmpUri = folderUrl != null ? Uri.parse(folderUrl).buildUpon().appendQueryParameter("fmt", "json").build() : null;
					
					if(tmpUri != null) {
						currentPosition++;
						aq.ajax(tmpUri.toString(), JSONObject.class, this.expire, this, "jsonCallback");
					}
					else {
						callback.TwonkyServerPathMatchError("'Videos' directory not found");
						running = false;
					}
					
					break;
				case 2:
					// Check if the media type folder exists on current node
					folderUrl = parseFolderJsonObject(json, mediaType);
					tmpUri = folderUrl != null ? Uri.parse(folderUrl).buildUpon().appendQueryParameter("fmt", "json").build() : null;
					
					if(tmpUri != null) {
						currentPosition++;
						aq.ajax(tmpUri.toString(), JSONObject.class, this.expire, this, "jsonCallback");
					}
					else {
						callback.TwonkyServerPathMatchError(mediaType + " directory not found");
						running = false;	
					}
					
					break;
				case 3:
					// Check if "By Folder" exists on current node
					folderUrl = parseFolderJsonObject(json, "By Folder");
					tmpUri = folderUrl != null ? Uri.parse(folderUrl).buildUpon().appendQueryParameter("fmt", "json").build() : null;
					
					if(tmpUri != null) {
						currentPosition++;
						aq.ajax(tmpUri.toString(), JSONObject.class, this.expire, this, "jsonCallback");
					}
					else{
						callback.TwonkyServerPathMatchError("'By Folder' directory not found");
						running = false;
					}
					
					break;
				default:
					// With 6 segments, position 5 is the last, so the file is matched there; every
					// earlier position is treated as a folder.
					if(fileUrlSplit.length == currentPosition + 1) {
						String fileUrl = parseFileJsonObject(json, fileUrlSplit[currentPosition]);
						
						if(fileUrl == null) {
							callback.TwonkyServerPathMatchError("File not found");
							running = false;
						}
						else {
							// The file URL's host and port are replaced by those of the root URL,
							// so the link points at the server address the caller gave.
							tmpUri = Uri.parse(fileUrl).buildUpon().encodedAuthority(jsonRootUri.getAuthority()).build();
							
							callback.TwonkyServerPathMatchFound(tmpUri, mediaType, this.userdata);
							running = false;
						}
					}
					else {
						folderUrl = parseFolderJsonObject(json, fileUrlSplit[currentPosition]);
						tmpUri = folderUrl != null ? Uri.parse(folderUrl).buildUpon().appendQueryParameter("fmt", "json").build() : null;
						
						if(tmpUri == null) {
							callback.TwonkyServerPathMatchError(String.format("%s directory not found", fileUrlSplit[currentPosition]));	
							running = false;
						}
						else if (tmpUri.toString().equals(url)) {
							callback.TwonkyServerPathMatchError("Loop detcted");	
							running = false;
						}
						else{
							currentPosition++;
							aq.ajax(tmpUri.toString(), JSONObject.class, this.expire, this, "jsonCallback");
						}
					}
					
					break;
				}
			}
			else {
				// AQuery passes null when the request failed or did not parse, which is reported
				// as a missing file.
				callback.TwonkyServerPathMatchError("File not found");
				running = false;
			}
		}
		catch (Exception ex) {
			// Missing keys or wrong types in the JSON throw here and end the walk with the
			// exception text as the error.
			callback.TwonkyServerPathMatchError(ex.toString());
			running = false;
		}
	}
	
	/**
	 * Returns the enclosure URL of the first item whose server.isInternalDevice is the string
	 * "true", or null if there is none.
	 */
	private String getTwonkyServer(JSONObject jsonObject) throws JSONException{
		JSONArray items = jsonObject.getJSONArray("item");
		JSONObject item;

		for (int i=0; i<items.length(); i++){
			item = (JSONObject) items.get(i);
			
			if (item.getJSONObject("server").getString("isInternalDevice").equals("true")) {
				return item.getJSONObject("enclosure").getString("url");
			}	
		}
		
		return null;
	}
	
	/**
	 * Matches titles exactly and case-sensitively and takes the first match; null if none matches.
	 */
	private String parseFolderJsonObject(JSONObject jsonObject, String folderName) throws JSONException {
		JSONArray items = jsonObject.getJSONArray("item");
		JSONObject item;

		for (int i=0; i<items.length(); i++){
			item = (JSONObject) items.get(i);
			
			if (item.getString("title").equals(folderName)){
				return item.getJSONObject("enclosure").getString("url");
			}
		}
		
		return null;
	}
	
	/**
	 * A file matches when meta dc:title, a dot and pv:extension equal the segment, e.g. title "a"
	 * and extension "mp4" for "a.mp4"; its URL is the value of the first res entry.
	 */
	private String parseFileJsonObject(JSONObject jsonObject, String fileName) throws JSONException {
		JSONArray items = jsonObject.getJSONArray("item");
		JSONObject item;

		for (int i=0; i<items.length(); i++){
			item = (JSONObject) items.get(i);
			
			if (fileName.equals(String.format("%s.%s", item.getJSONObject("meta").getString("dc:title"), item.getJSONObject("meta").getString("pv:extension")))) {
				return ((JSONObject) item.getJSONObject("meta").getJSONArray("res").get(0)).getString("value");
			}
		}
		
		return null;
	}

	/**
	 * True from StartMatch until the walk ends with a result or an error.
	 */
	public boolean isRunning() {
		return this.running;
	}
	
	public interface TwonkyServerPathMatcherResult {
		public void TwonkyServerPathMatchFound(Uri uri, String mediaType, Object[] userdata);
		public void TwonkyServerPathMatchError(String error);
	}
}
