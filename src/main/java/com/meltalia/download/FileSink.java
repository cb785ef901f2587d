package com.meltalia.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A DataSink writing rootPath/dir/fileName, creating the directories. getData closes the file and
 * returns its path.
 */
public final class FileSink implements DataSink {
	private String path;
	private FileOutputStream output;

	public FileSink(String dir, String fileName) {
		File folder = new File(FileStorage.rootPath + "/" + dir);
		folder.mkdirs();
		path = folder.getPath() + "/" + fileName;
		try {
			output = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public Object getData() {
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/** A failed write fails the download. */
	public int write(byte[] data, int length) {
		try {
			output.write(data, 0, length);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return 0;
	}
}
