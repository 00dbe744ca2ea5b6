package com.zalrebex.zangi.core.messaging;

import android.content.Context;

import java.io.File;

/** Where the app keeps message files, their thumbnails and stickers (each ends with "/"). */
public final class StoragePaths {

	private StoragePaths() {
	}

	public static String FILES_DIR;
	public static String thumbnailDirectory;
	public static String stickersDir;
	public static String PROFILE_DIR;

	/** Places the folders in the application's own files folder; run when the application starts. */
	public static void init(Context context) {
		FILES_DIR = dir(context, "files");
		thumbnailDirectory = dir(context, "thumbnails");
		stickersDir = dir(context, "stickers");
		PROFILE_DIR = dir(context, "profiles");
	}

	private static String dir(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
