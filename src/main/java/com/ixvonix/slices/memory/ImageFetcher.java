/*
 * Adds downloading to the resizer. A path that is an http or https URL is fetched once into the
 * image cache's disk folder, and the local file is then decoded by ImageResizer. Any other path
 * goes straight to ImageResizer.
 */
package com.ixvonix.slices.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer that first downloads pictures named by an http(s) URL into the disk cache.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(String path, int slicePosition, boolean isPicture) {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			File file = downloadToDiskCache(path);
			if (file == null) {
				return null;
			}
			path = file.getPath();
		}
		return super.processBitmap(path, slicePosition, isPicture);
	}

	/**
	 * Returns the cached file of the URL, downloading it when it is not there yet, or null when
	 * there is no disk cache or the download fails.
	 */
	private File downloadToDiskCache(String urlString) {
		// With no cache, or a closed one whose folder is null, nothing is downloaded and the load
		// ends in the error image.
		File dir = getImageCache() != null ? getImageCache().getDiskCacheDir() : null;
		if (dir == null) {
			return null;
		}
		// The name joins the URL's hash in hex with its length, so a URL of 30 characters gives a
		// name ending in "_30". An existing file is reused without touching the network.
		File file = new File(dir, Integer.toHexString(urlString.hashCode()) + "_" + urlString.length());
		if (file.exists()) {
			return file;
		}
		// Data is written to a ".tmp" file first and renamed only when complete, so a broken
		// download never sits under the final name.
		File temp = new File(dir, file.getName() + ".tmp");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			// Cleared so the finally block doesn't close the stream a second time.
			out = null;
			return temp.renameTo(file) ? file : null;
		} catch (IOException e) {
			Log.e(TAG, "Error downloading " + urlString, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Error closing streams", e);
			}
			// Removes a partly written temp file; after a successful rename there is nothing left
			// to delete.
			temp.delete();
		}
	}
}
