package com.meltalia.download;

/**
 * Events of a DownloadTask2 or DownloadQueue, all on the main thread.
 */
public interface DownloadListener2 {
	public void onStart();

	public void onProgress(Object id, long done, long total);

	public void onSuccess(Object result);

	public void onFailure(Object reason);
}
