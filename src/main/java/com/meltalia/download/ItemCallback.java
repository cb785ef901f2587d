package com.meltalia.download;

/**
 * Receives the bytes of one DownloadQueue item, on the main thread.
 */
public interface ItemCallback {
	public void onItemLoaded(int index, int type, Object data);
}
