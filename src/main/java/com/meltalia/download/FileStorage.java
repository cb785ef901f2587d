package com.meltalia.download;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files under the external storage root, named by paths relative to it. rootPath is read again
 * from the platform on every call, as the storage can be mounted at another place.
 */
public final class FileStorage {

	public static String rootPath = Environment.getExternalStorageDirectory().getPath();

	private static String relativePath;
	private static String fullPath;

	private static File file(String relative) {
		rootPath = Environment.getExternalStorageDirectory().getPath();
		return new File(rootPath + "/" + relative);
	}

	public static boolean isMounted() {
		rootPath = Environment.getExternalStorageDirectory().getPath();
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Writes rootPath/dir/name, creating the directories; getRelativePath and getFullPath then
	 * name that file.
	 */
	public static void saveBytes(String dir, String name, byte[] bytes) {
		File folder = file(dir);
		folder.mkdirs();
		relativePath = dir + "/" + name;
		fullPath = folder.getPath() + "/" + name;
		try {
			FileOutputStream out = new FileOutputStream(fullPath);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getRelativePath() {
		return relativePath;
	}

	public static String getFullPath() {
		return fullPath;
	}

	/** Null when the file is missing. */
	public static InputStream openInputStream(String relative) {
		try {
			return new FileInputStream(file(relative));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static byte[] readAll(InputStream in) {
		return new StreamUtils().readAllBytes(in);
	}

	/** Deletes the file or directory with everything in it. */
	public static void deleteRecursive(String relative) {
		delete(file(relative));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
