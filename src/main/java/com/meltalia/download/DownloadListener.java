/*
 * Receives DownloadTask events on the UI thread: start, progress per chunk, then success, error,
 * or pause with resume data.
 */
package com.meltalia.download;

public abstract interface DownloadListener
{
  public abstract void onError();
  public abstract void onPaused(Object data);
  public abstract void onProgress(long currentSize,long totalSize);
  public abstract void onStarted();
  public abstract void onSuccess();
}
