package com.meltalia.download;

/**
 * Events of a SimpleDownloadTask or DownloadQueue, all on the main thread.
 */
public interface DownloadCallback {
	public void onStart();

	public void onProgress(Object id, long done, long total);

	public void onSuccess(Object result);

	public void onFailure(Object reason);
}
