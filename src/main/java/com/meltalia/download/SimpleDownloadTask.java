/*
 * Streams one HTTP GET into a DataSink on a new thread and reports each event back through a
 * main-looper Handler. configure, or the four-argument constructor, must run before execute.
 * onStart is posted before the worker starts, and progress and the final result are posted later,
 * so the main queue delivers them in that order.
 */
package com.meltalia.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a url into a DataSink on a thread of its own. The listener hears onStart,
 * onProgress(url, done, total) for every chunk, then onSuccess(sink.getData()) or onFailure with
 * the HTTP status or the exception, all on the main thread.
 */
public final class SimpleDownloadTask {
	private Context context;
	private DownloadCallback listener;
	private DataSink sink;
	private String url;

	public SimpleDownloadTask() {
	}

	public SimpleDownloadTask(Context context, DownloadCallback listener, DataSink sink, String url) {
		configure(context, listener, sink, url);
	}

	public void configure(Context context, DownloadCallback listener, DataSink sink, String url) {
		this.context = context;
		this.listener = listener;
		this.sink = sink;
		this.url = url;
	}

	public void execute() {
		// The fields are copied into locals, so calling configure again while a download runs does
		// not change that download.
		final Context context = this.context;
		final DownloadCallback listener = this.listener;
		final DataSink sink = this.sink;
		final String url = this.url;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				listener.onStart();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				Object result;
				boolean ok = false;
				HttpClient client = new HttpClientFactory().createClient(context);
				try {
					HttpResponse response = client.execute(new HttpGet(url));
					int status = response.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						// When the server gives no length this is negative, and it is passed to
						// onProgress unchanged.
						final long total = entity.getContentLength();
						InputStream in = entity.getContent();
						// With a 10 KB buffer, a 25,000-byte body usually reports 10240, 20480 and
						// then 25000, though a read may return fewer bytes.
						byte[] buffer = new byte[1024 * 10];
						long done = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							// A sink that throws, as FileSink does on a failed write, is caught
							// below and ends in onFailure with that exception.
							sink.write(buffer, n);
							done += n;
							// done keeps changing, so each posted runnable captures its own final
							// copy.
							final long progress = done;
							handler.post(new Runnable() {
								public void run() {
									listener.onProgress(url, progress, total);
								}
							});
						}
						in.close();
						result = sink.getData();
						ok = true;
					} else {
						// A non-200 reply fails with the status code as the reason, for example
						// 404.
						result = Integer.valueOf(status);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = e;
				} finally {
					client.getConnectionManager().shutdown();
				}
				final Object data = result;
				final boolean success = ok;
				handler.post(new Runnable() {
					public void run() {
						if (success) {
							listener.onSuccess(data);
						} else {
							listener.onFailure(data);
						}
					}
				});
			}
		}).start();
	}
}
