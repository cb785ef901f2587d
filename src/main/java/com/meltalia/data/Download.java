/*
 * Plain record of a download's metadata, int lengths and local paths; its state constants repeat
 * the values in Collection.
 */
package com.meltalia.data;

public class Download {
	public static final int STATE_DOWNLOAD_ORIGIN  = 0;
	public static final int STATE_DOWNLOAD_PAUSE  = 1;
	public static final int STATE_DOWNLOAD_FAIL  = 2;
	public static final int STATE_DOWNLOAD_FINISH  = 3;
	
	public int id;
	public String title;
	public String desc;
	public int totalLength;
	public int currentLength;
	public String uri;
	public String iconLocalPath;
	public String coverLocalPath;
}
