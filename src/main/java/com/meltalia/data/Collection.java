/*
 * Serializable record for one cartoon kept in the local collection, holding its metadata, download
 * progress and local file paths.
 */
package com.meltalia.data;

import java.io.Serializable;

public class Collection implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Download states held in state; Download declares the same four values.
	 */
	public static final int STATE_DOWNLOAD_ORIGIN = 0;
	public static final int STATE_DOWNLOAD_PAUSE = 1;
	public static final int STATE_DOWNLOAD_FAIL = 2;
	public static final int STATE_DOWNLOAD_FINISH = 3;

	public int id;
	public String title;
	public String desc;
	public String author;
	public String uri;
	public long totalLength = 1;
	public long currentLength = 0;
	public int state = STATE_DOWNLOAD_ORIGIN;
	public byte[] icon;
	public String iconLocalPath;
	public String iconUri;
	public String coverLocalPath;
	
}
