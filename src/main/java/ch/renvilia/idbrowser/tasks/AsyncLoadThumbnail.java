/*
 * Loads thumbnail bitmaps from the database on a background thread and cross-fades them into
 * ImageViews. LoadThumbnailFromDatabaseAsyncDrawable paints the shared blank colour and holds a
 * weak reference to a task, which lets a view be marked as belonging to that task.
 * getLoadThumbnailFromDatabaseAsync reads that task back from a view's current drawable.
 * onPostExecute uses this lookup to set a bitmap only while the view still belongs to the task
 * that loaded it, so a reused view does not get a stale image. Images are subsampled toward the
 * configured preview size as they are decoded.
 */
package ch.renvilia.idbrowser.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import ch.renvilia.idbrowser.R;
import ch.renvilia.idbrowser.data.DatabaseHandler;
import ch.renvilia.idbrowser.utils.StaticFunctions;

import java.lang.ref.WeakReference;

public class AsyncLoadThumbnail {

	/**
	 * Static, and set by each constructor from resources. The drawable's super constructor reads
	 * it, so until an AsyncLoadThumbnail has been constructed it is 0, which is fully transparent.
	 */
	private static int blankColor;
	private Context context;
	private DatabaseHandler db;
	/**
	 * Only tested for null, to pick the second argument of getImagePropertyThumbnail. The image
	 * itself is chosen by the guid passed to execute.
	 */
	private String listItemGuid;
	private int previewImageWidth;
	private int previewImageHeight;

	public enum ThumbnailType {ImageThumbnail, ImagePropertyThumbnail};

	public AsyncLoadThumbnail(Context context, DatabaseHandler db, int previewImageWidth, int previewImageHeight) {
		this.context = context;
		this.db = db;
		blankColor = context.getResources().getColor(R.color.BackgroundGray);
		this.previewImageWidth = previewImageWidth;
		this.previewImageHeight = previewImageHeight;
	}

	public AsyncLoadThumbnail(Context context, DatabaseHandler db, final String guid, int previewImageWidth, int previewImageHeight) {
		this.context = context;
		this.db = db;
		this.listItemGuid = guid;
		blankColor = context.getResources().getColor(R.color.BackgroundGray);
		this.previewImageWidth = previewImageWidth;
		this.previewImageHeight = previewImageHeight;
	}
	
	/**
	 * Overwrites the field that every task from this object reads in the background. A task
	 * created earlier but not yet run will therefore see the new value.
	 */
	public LoadThumbnailFromDatabaseAsync createLoadThumbnailFromDatabaseAsync(String listItemGuid, ImageView imageView, ThumbnailType type) {
		this.listItemGuid = listItemGuid;
		return new LoadThumbnailFromDatabaseAsync(imageView, type);
	}
	
	/**
	 * Returns null for a null view, for a drawable of another type, or for a task that has already
	 * been garbage collected.
	 */
	public static LoadThumbnailFromDatabaseAsync getLoadThumbnailFromDatabaseAsync(ImageView imageView) {
		if(imageView!=null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof LoadThumbnailFromDatabaseAsyncDrawable) {
				LoadThumbnailFromDatabaseAsyncDrawable downloadedDrawable = (LoadThumbnailFromDatabaseAsyncDrawable)drawable;
				return downloadedDrawable.getLoadThumbnailFromDatabaseAsync();
			}
		}
		return null;
	}

	public class LoadThumbnailFromDatabaseAsync extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a discarded view alive. A null from get() makes
		 * onPostExecute skip the view.
		 */
		private WeakReference<ImageView> imageViewReference = null;
		private String guid = null;
		private ThumbnailType type;
		
		public LoadThumbnailFromDatabaseAsync(ImageView imageView, ThumbnailType type) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.type = type;
		}

		@Override
		protected Bitmap doInBackground(final String... params) {
			if (!isCancelled() && imageViewReference!=null) {
				guid = params[0];
				return loadImageFromDatabase(guid);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// bitmap is null when the task was cancelled, when no image was found, or when the
			// stored bytes were empty.
			if(!isCancelled() && imageViewReference!=null && bitmap!=null) {
	        	final ImageView imageView = imageViewReference.get();
				if(imageView!=null) {
					final LoadThumbnailFromDatabaseAsync asyncTask = getLoadThumbnailFromDatabaseAsync(imageView);

					// Only apply the result if the view is still bound to this task
					if(this==asyncTask) {
						// Cross-fades over 300 ms from whatever the view shows now, for example
						// the blank placeholder, to the loaded bitmap.
						Drawable[] array = new Drawable[] { imageView.getDrawable(), new BitmapDrawable(context.getResources(), bitmap) };
						TransitionDrawable transitionDrawable = new TransitionDrawable(array);
						transitionDrawable.setCrossFadeEnabled(true);
						imageView.setImageDrawable(transitionDrawable);
						transitionDrawable.startTransition(300);
					}
				}
			}
		}
		
		private Bitmap loadImageFromDatabase(final String itemGuid) {
			byte[] image = null;
			if(!isCancelled() && type==ThumbnailType.ImagePropertyThumbnail) {
				image = db.getImagePropertyThumbnail(itemGuid, listItemGuid==null);
			} else if(!isCancelled() && type==ThumbnailType.ImageThumbnail) {
				image = db.getImageThumbnail(itemGuid, "T");
			}
			if(!isCancelled() && image!=null && image.length>0) {
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				// The first decode only fills in the image's dimensions, without allocating
				// pixels. calculateInSampleSize uses those dimensions to pick the reduction factor
				// for the real decode.
				bitmapOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(image, 0, image.length, bitmapOptions);
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inSampleSize = StaticFunctions.calculateInSampleSize(bitmapOptions, previewImageWidth, previewImageHeight);
				return BitmapFactory.decodeByteArray(image, 0, image.length, bitmapOptions);
			}
			return null;
		}		
	}
	
	public static class LoadThumbnailFromDatabaseAsyncDrawable extends ColorDrawable {
		
		private final WeakReference<LoadThumbnailFromDatabaseAsync> loadThumbnailFromDatabaseAsyncReference;
		
		public LoadThumbnailFromDatabaseAsyncDrawable(LoadThumbnailFromDatabaseAsync loadThumbnailFromDatabaseAsync) {
			// Uses the static blankColor set by the most recently constructed AsyncLoadThumbnail.
			super(blankColor);
			loadThumbnailFromDatabaseAsyncReference = new WeakReference<LoadThumbnailFromDatabaseAsync>(loadThumbnailFromDatabaseAsync);
		}
		
		public LoadThumbnailFromDatabaseAsync getLoadThumbnailFromDatabaseAsync() {
			return loadThumbnailFromDatabaseAsyncReference.get();
		}
	}
	
	public int getPreviewImageWidth() {
		return previewImageWidth;
	}

	public void setPreviewImageWidth(int previewImageWidth) {
		this.previewImageWidth = previewImageWidth;
	}

	public int getPreviewImageHeight() {
		return previewImageHeight;
	}

	public void setPreviewImageHeight(int previewImageHeight) {
		this.previewImageHeight = previewImageHeight;
	}
}
