package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files and images of the messages, kept in the app's own folders (StoragePaths). */
public final class DeviceUtils {

	/** The longer side of a thumbnail, in pixels. */
	public static final int THUMBNAIL_SIZE = 200;

	private DeviceUtils() {
	}

	/** A duration in ms as "m:ss". */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** The folder suffix of the screen's density, so that stickers come at the screen's size. */
	public static String getPathSuffix(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return density >= 3 ? "/xxhdpi" : density >= 2 ? "/xhdpi" : density >= 1.5 ? "/hdpi" : "/mdpi";
	}

	/** The image of the file scaled to the screen (or to a thumbnail), or null. */
	public static Bitmap loadBitmap(String path, boolean thumbnail) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		try {
			return decodeBitmap(path, thumbnail ? THUMBNAIL_SIZE : 1080);
		} catch (IOException e) {
			return null;
		}
	}

	/** The app's folders are its own, so writing needs no permission. */
	public static boolean hasStoragePermission() {
		return true;
	}

	/** Copies the file into the files folder under the new name. */
	public static boolean copyFile(Context context, String srcPath, String newName) {
		try {
			InputStream in = new FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(new File(StoragePaths.FILES_DIR, newName));
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			AppLogger.error(DeviceUtils.class.getSimpleName(), e.getMessage());
			return false;
		}
	}

	/** Deletes a file of the files folder. */
	public static boolean removeFile(String name, boolean inFilesDir) {
		return new File(inFilesDir ? StoragePaths.FILES_DIR : "", name).delete();
	}

	/** The message's thumbnail file, or null when it has none. */
	public static String getMessageFilePath(ZangiMessage message) {
		return new File(message.getThumbPath()).exists() ? message.getThumbPath() : null;
	}

	/** The image scaled down so that its longer side is at most size. */
	public static Bitmap decodeBitmap(String path, int size) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / size);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("not an image: " + path);
		}
		return scaleBitmap(bitmap, size, null);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int size, Context context) {
		float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
		}
	}
}
