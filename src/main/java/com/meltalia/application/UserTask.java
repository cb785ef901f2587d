package com.meltalia.application;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task like AsyncTask, but every task gets a thread of its own pool at once instead
 * of waiting in a serial queue, so a task may poll a flag that another running task sets.
 * onPostExecute runs on the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public final void execute(final Params... params) {
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
