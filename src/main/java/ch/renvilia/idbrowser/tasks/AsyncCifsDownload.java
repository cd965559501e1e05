/*
 * Downloads one catalog item's file from an SMB share into a local download file on a background
 * thread, and keeps a progress notification up to date while it runs. The outer object holds the
 * context and the share credentials. Each AsyncCifsDownloadTask built from it adds itself to a
 * static map as soon as it is constructed, keyed by its SMB URI string, so cancelTask can find and
 * cancel a download by URI. When a task ends, a completed file goes to the application's media
 * scanner client, a cancelled file is deleted, and any other outcome shows a toast with the error
 * message.
 */
package ch.renvilia.idbrowser.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ch.renvilia.idbrowser.IDBrowserApplication;
import ch.renvilia.idbrowser.ImageToScan;
import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.data.CatalogItem;
import ch.renvilia.idbrowser.preferences.PrefStore;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class AsyncCifsDownload {
	
	//Define values
	private IDBrowserApplication application;
	private Context context;
	private String cifsDomain;
	private String cifsUsername;
	private String cifsPassword;

	/**
	 * Static, so every instance shares it. The first constructor call creates it. Keys are SMB URI
	 * strings, and a newer task for the same URI replaces the older entry.
	 */
	private static HashMap<String, AsyncTask> tasks = null;

	public AsyncCifsDownload(Context context, IDBrowserApplication application, String cifsDomain, String cifsUsername, String cifsPassword) {
		this.context = context;
		this.application = application;
		this.cifsDomain = cifsDomain;
		this.cifsUsername = cifsUsername;
		this.cifsPassword = cifsPassword;
		if(tasks==null) {
			tasks = new HashMap<String, AsyncTask>();
		}
	}
	
	public AsyncCifsDownloadTask createAsyncCifsDownloadTask(CatalogItem catalogItem) {
		return new AsyncCifsDownloadTask(catalogItem);
	}

	public class AsyncCifsDownloadTask extends AsyncTask<String, Void, String> {

		private long lastNotify;
		private CatalogItem catalogItem;

		private NotificationManager notificationManager;
		private int notificationId;
		private NotificationCompat.Builder builder;
		private File targetFile;
		private Uri smbFileUri;
		
		public AsyncCifsDownloadTask(CatalogItem catalogItem) {
			this.catalogItem = catalogItem;
			this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The URI is built with the domain read from PrefStore. The cifsDomain passed to the
			// outer constructor is used only for authentication.
			smbFileUri = StaticFunctions.convertSmbPathToUnix(catalogItem.getFilePath(), catalogItem.getFileName(), PrefStore.getCifsDomain(context));
			notificationId = StaticFunctions.generateUniqueId();
			builder = StaticFunctions.showDownloadNotification(context, catalogItem.getFileName(), notificationId, smbFileUri.toString());
			targetFile = StaticFunctions.getDownloadFilename(catalogItem.getFileName());

			// Registration happens at construction, before execute, so cancelTask can reach a task
			// even before it starts running.
			tasks.put(smbFileUri.toString(), this);
		}

		@Override
		protected String doInBackground(final String... params) {
			SmbFileInputStream in = null;
			OutputStream out = null;
			try {
				NtlmPasswordAuthentication authentication = null;
				// Credentials are used only when both username and password are non-empty. If
				// either is empty, the file is opened with no explicit authentication.
				if(!(cifsUsername.isEmpty() || cifsPassword.isEmpty())) {
					authentication = new NtlmPasswordAuthentication(cifsDomain, cifsUsername, cifsPassword);
				}
				SmbFile remoteFile;
				if(authentication==null) {
					remoteFile = new SmbFile(smbFileUri.toString());
				} else {
					remoteFile = new SmbFile(smbFileUri.toString(), authentication);
				}
				
				// Progress counts KB, so files over 2 GB stay within the notification's int range.
				long fileSize = remoteFile.length();
				in = new SmbFileInputStream(remoteFile);
				
				// Posts the maximum in KB with the current value at 0. For example, a
				// 5,242,880-byte file gives a maximum of 5120.
				builder.setProgress((int) (fileSize / 1024), 0, false);
		        notificationManager.notify(notificationId, builder.build());

				out = new FileOutputStream(targetFile);
				// A 10 KB buffer, so each loop pass copies at most 10,240 bytes.
				byte data[] = new byte[1024 * 10];
				int x = 0;
				long total = 0;
				while ((x = in.read(data)) != -1) {
					out.write(data, 0, x);
					total = total + x;
					// Update the progress notification at most once per second
					if(System.currentTimeMillis()>lastNotify + 1000) {
						// lastNotify starts at 0, so the first chunk read always posts an update.
						builder.setProgress((int) (fileSize / 1024), (int) (total / 1024), false);
		                notificationManager.notify(notificationId, builder.build());
		                lastNotify = System.currentTimeMillis();
					}
					
					// Cancellation is checked after each chunk is written, so a cancelled download
					// stops within one buffer. The partial file is deleted below.
					if (isCancelled()) {
						break;
					}
				}
				out.flush();
				out.close();
				in.close();
			} catch (final Exception ex) {
				// On any failure the streams are closed quietly, and the exception message becomes
				// the status that onPostExecute shows in a toast.
				Log.e("ch.renvilia.idbrowser", Log.getStackTraceString(ex));
				try {
					if (out != null) out.close();
					if (in != null) in.close();
				} catch (Exception ignored) { }
				return ex.getMessage();
			}
			if (isCancelled()) {
				targetFile.delete();
				return "CANCELLED";
			} else {
				return "OK";				
			}
		}
		
		@Override
		protected void onPostExecute(String status) {
			// Removing the entry here means cancelTask for this URI returns false once the task
			// has finished. An entry that a newer download of the same file holds stays.
			if (tasks.get(smbFileUri.toString()) == this) {
				tasks.remove(smbFileUri.toString());
			}
			
			if("OK".equals(status)) {
				// The notification id travels with the file, so the scanner client gets the same
				// id the progress notification uses.
				ImageToScan imageToScan = new ImageToScan(targetFile, catalogItem.getFileName(), notificationId, catalogItem.isVideo());
				application.getMediaScannerClient().addImageToScan(imageToScan);
			} else if("CANCELLED".equals(status)) {
				Log.i("ch.renvilia.idbrowser", String.format("Image download cancelled"));
			} else {
				Toast.makeText(context, String.format(context.getString(R.string.hint_error_accessing_cifs_server), status), Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	/**
	 * Cancels the task registered under the URI string and removes its entry. Returns false when
	 * no task has been created yet, when none is registered for that URI, or when AsyncTask.cancel
	 * returns false.
	 */
	public static boolean cancelTask(final String uri, boolean mayInterruptIfRunning) {
		boolean returnValue = false; 
		if(tasks!=null) {
			AsyncTask task = tasks.get(uri);
			if(task!=null) {
				returnValue = task.cancel(mayInterruptIfRunning);
				tasks.remove(uri);
			}
		}
		return returnValue;
	}
}
