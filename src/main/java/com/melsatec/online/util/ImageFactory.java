/*
 * Puts images into ImageViews by trying three sources in turn: a shared in-memory LRU cache keyed
 * by the source string, then a copy in the app's private files, then a background HTTP download. A
 * downloaded bitmap goes into the cache and, if asked, is written to private storage under the
 * same '/'-to-'_' name that loadBitmap reads back. The cache is static and created on first use.
 * Downloads whose declared length is over 512 KB give a placeholder drawable instead of the image.
 */
package com.melsatec.online.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsatec.online.APP;
import com.melsatec.online.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageFactory {
	/**
	 * Read once when the class is initialized; every file and resource call below goes through it.
	 */
	private static Context context = APP.context();
	private static LruCache<String, Bitmap> memoryCache;

	private ImageFactory() {
	}

	public static void showImage(final ImageView iv, final String imageSource) {
		showImage(iv, imageSource, false);
	}

	public static void showImage(final ImageView iv,
			final String imageSource,
			final boolean saveToFile) {
		Bitmap bitmap = getMemoryCache().get(imageSource);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}

		// A bitmap found on disk is shown but not put into the memory cache, so later calls read
		// the file again.
		bitmap = loadBitmap(imageSource);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}

		// onPostExecute runs on the UI thread. The view is held weakly, so it may already be gone
		// and the result is then dropped.
		ImageTask task = new ImageTask(iv, imageSource) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (getImageViewReference() != null) {
					ImageView imageView = getImageViewReference().get();
					if (imageView == null)
						return;

					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						getMemoryCache().put(imageSource, bitmap);
						// Only freshly downloaded bitmaps are saved; cache and file hits never
						// reach this point.
						if (saveToFile) saveBitmap(bitmap, imageSource);
					}
				}
			}
		};
		task.execute();
	}

	private static LruCache<String, Bitmap> getMemoryCache() {
		if (memoryCache == null) {
			// Without a sizeOf override, LruCache counts entries, so it holds at most 20 bitmaps
			// whatever their pixel size.
			memoryCache = new LruCache<String, Bitmap>(20);
		}
		return memoryCache;
	}

	public static class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		private final WeakReference<ImageView> imageViewReference;
		private String imageURL;
		/**
		 * Nothing in this class changes mScale, so these tasks decode without scaling.
		 */
		private boolean mScale = false;

		public ImageTask(ImageView iv, String imageURL) {
			imageViewReference = new WeakReference<ImageView>(iv);
			this.imageURL = imageURL;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getImage(imageURL, mScale);
		}

		public WeakReference<ImageView> getImageViewReference() {
			return imageViewReference;
		}

	}

	private static boolean saveBitmap(Bitmap bitmap, String picName) {
		FileOutputStream fos = null;
		try {
			// The source string becomes a flat file name, so "img/a.png" is stored as "img_a.png".
			// openFileOutput does not accept path separators.
			fos = context.openFileOutput(picName.replace('/', '_'),
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			fos = null;

			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static Bitmap loadBitmap(String picName) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			// FileNotFoundException is the normal miss and is handled quietly. Other read errors
			// are printed and give null.
			fis = context.openFileInput(picName.replace('/', '_'));
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			fis = null;
		} catch (FileNotFoundException ex) {
			// no cached file for this image
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap getImage(String URL, boolean scale) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL url = new URL(URL);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				final int MAX_SIZE = 512 * 1024;
				// getContentLength returns -1 when the length is unknown, so such bodies are never
				// rejected here.
				if (conn.getContentLength() > MAX_SIZE) {
					// placeholder drawable for images that are too large
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.image_too_large);
				} else {
					is = conn.getInputStream();
					if (scale) {
						// The body is copied to a single "tmp" file, which each scaled download
						// overwrites. It is then decoded with subsampling toward the screen width.
						File f = new File(context.getFilesDir(), "tmp");
						FileOutputStream fos = new FileOutputStream(f);
						byte[] buf = new byte[1024];
						int len = 0;
						while ((len = is.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
						fos.close();
						is.close();
						bitmap = getScaledBitmap(f.getAbsolutePath(),
								context.getResources().getDisplayMetrics().widthPixels);
					} else {
						bitmap = BitmapFactory.decodeStream(is);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a malformed URL or a non-OK response, gives null.
			bitmap = null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return bitmap;
	}

	public static Bitmap getScaledBitmap(String path, int target) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
		// pixels.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int actual = options.outWidth;
		int factor = 1;
		// Example: width 3000 and target 1080 give 3000/1080 + 1 = 3. Widths at or below the
		// target keep factor 1.
		if (actual > target) {
			// round up
			factor = actual / target + 1;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = factor;
		bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	/**
	 * Unlike the private PNG saver, this writes a JPEG to any given path, and errors are only
	 * printed.
	 */
	public static void saveBitmap(String path, Bitmap b) {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(path);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works like showImage but never saves to file. On success it sizes the view to the bitmap's
	 * pixel dimensions, so the view's layout params must be LinearLayout.LayoutParams or the cast
	 * throws.
	 */
	public static void showResizedBitmap(final ImageView iv,
			final String imageSource) {
		Bitmap bitmap = getMemoryCache().get(imageSource);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}

		bitmap = loadBitmap(imageSource);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}

		ImageTask task = new ImageTask(iv, imageSource) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (getImageViewReference() != null) {
					ImageView imageView = getImageViewReference().get();
					if (imageView == null)
						return;

					// On failure this shows a placeholder, whereas showImage leaves the view
					// unchanged.
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						getMemoryCache().put(imageSource, bitmap);

						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
								.getLayoutParams();
						params.width = width;
						params.height = height;
						imageView.setLayoutParams(params);
						imageView.setImageBitmap(bitmap);
					}
					else {
						// placeholder drawable for images that failed to load
						imageView.setImageResource(R.drawable.image_failed);
					}
				}
			}
		};
		task.execute();
	}
}
