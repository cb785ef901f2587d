package com.meltalia.application;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its files. Downloaded books live under the external storage root; the cover
 * and icon directories are relative, for FileStorage.saveBytes.
 */
public final class Configuration {

	/** rootPath + "/Meltalia/" + id, read from the storage root each call. */
	public static String getDownloadLocalDirectory(int id) {
		return Environment.getExternalStorageDirectory().getPath() + "/Meltalia/" + id;
	}

	public static String getDownloadLocalPath(int id) {
		return getDownloadLocalDirectory(id) + "/content.dat";
	}

	public static String getCollectionIconLocalDirectory(int id) {
		return "Meltalia/" + id;
	}

	public static String getCartoonWorksDetailCoverLocalDirectory(int id) {
		return "Meltalia/" + id;
	}

	/** The screen width in pixels, for the current orientation. */
	public static int getDestMaxW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
