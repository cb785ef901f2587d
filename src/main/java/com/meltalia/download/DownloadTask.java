/*
 * Downloads one cartoon's file over HTTP on a background thread and reports each stage to a
 * DownloadListener. downloadInBackground streams the response into a local file, seeking past
 * mSkipAmount bytes so an interrupted download can resume with a Range request, and publishes
 * progress after every chunk. onPostExecute maps the integer status to onSuccess, onError or
 * onPaused. On a pause it packs the byte count reached into a SkipInfo, which a later task can
 * take back as skipAmount. cancel only sets a flag, which the read loop checks between chunks.
 */
package com.meltalia.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.meltalia.application.Configuration;
import com.meltalia.data.SkipInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class DownloadTask extends AsyncTask
{
  /**
   * volatile because cancel runs on another thread while the read loop polls this flag.
   */
  private volatile boolean cancelled = false;
  private int cartoonId;
  private Context context;
  private int failCount = 0;
  /**
   * mSkipAmount is added to this once the response is accepted, so it holds the absolute file
   * offset written, not just this session's bytes.
   */
  private long downloadedBytes = 0L;
  private long mSkipAmount;
  private DownloadListener listener = null;

  private long totalLength;
  private int responseCode;
  private String url = null;

  protected final Object doInBackground(Object[] params)
  {
    return downloadInBackground();
  }

  protected final void onPostExecute(Object result)
  {
    Integer status = (Integer)result;
    super.onPostExecute(status);
    if (status.intValue() == 0)
      this.listener.onSuccess();
    if (status.intValue() == 2)
      this.listener.onError();
    if (status.intValue() == 1)
    {
      Log.e("pause------", "pause-------");
      SkipInfo localSkipInfo = new SkipInfo();
      localSkipInfo.cartoonId = this.cartoonId;
      localSkipInfo.currentLength = this.downloadedBytes;
      localSkipInfo.totalLength = this.totalLength;
      this.listener.onPaused(localSkipInfo);
    }
  }

  protected final void onProgressUpdate(Object[] params) {
    // publishProgress always passes two Longs: bytes so far, then total bytes.
    Long[] progress = (Long[])params;
    super.onProgressUpdate(progress);
    this.listener.onProgress(progress[0].longValue(), progress[1].longValue());
  }

  public DownloadTask()
  {
  }

  /**
   * skipAmount is the byte offset to resume from. totalLength is the expected size, raised later
   * if the response reports more.
   */
  public DownloadTask(Context context, DownloadListener listener, String url, long skipAmount, long totalLength, int cartoonId)
  {
    this.listener = listener;
    this.url = url;
    this.mSkipAmount = skipAmount;
    this.totalLength = totalLength;
    this.cartoonId = cartoonId;
    this.context = context;
  }

  protected final void onPreExecute()
  {
    super.onPreExecute();
    this.listener.onStarted();
  }

  // Returns 0 when finished, 1 when paused or failed, 2 when the download could not start.
  private Integer downloadInBackground()
  {
    HttpClient client;
    HttpGet localHttpGet;
    HttpEntity entity;
    RandomAccessFile randomfile = null;
    entity = null;
    Integer result = null;
    if ((this.listener != null) && (this.url != null))
    {
      Log.e("mSkipAmount_1", "" + mSkipAmount);

      client = new HttpClientFactory().createClient(this.context);
      localHttpGet = new HttpGet(url);
      if (mSkipAmount > 0L)
      {
        // Example: resuming at 5000 with totalLength 20000 sends the header bytes=5000-20000.
        localHttpGet.addHeader("Range", "bytes=" + this.mSkipAmount + "-" + totalLength);
      }
      try
      {
        HttpResponse response =  client.execute(localHttpGet);
        StatusLine statusLine = response.getStatusLine();
        responseCode = statusLine.getStatusCode();
        System.out.println("url:" + this.url);
        System.out.println("ResponseCode:" + this.responseCode);
        if ((responseCode == 200) || (responseCode == 206))
        {
          if (responseCode == 200)
            this.mSkipAmount = 0L; // the range was ignored: the whole file came, so it is written from its start
          File folder = new File(Configuration.getDownloadLocalDirectory(this.cartoonId));
          if (!folder.exists())
            folder.mkdirs();
          File cacheFile = new File(Configuration.getDownloadLocalPath(this.cartoonId));
          if (!cacheFile.exists())
            cacheFile.createNewFile();

          randomfile = new RandomAccessFile(Configuration.getDownloadLocalPath(this.cartoonId), "rw");
          // Writing starts at the resume offset so bytes already on disk are kept; a 200 response
          // has already reset that offset to 0.
          randomfile.seek(mSkipAmount);
          entity = response.getEntity();
          InputStream in = entity.getContent();

          // Only raises totalLength. A fresh task with totalLength 0 takes the full size from the
          // response, and an unknown length of -1 leaves the value unchanged.
          long length = entity.getContentLength();
          if (totalLength < length) {
            this.totalLength = length;
          }

          byte[] buffer;
          if (NetworkUtils.isWapNetwork(context))
            buffer = new byte[1024 * 10];
          else
            buffer = new byte[1024 * 50];

          downloadedBytes += this.mSkipAmount;
          Log.e("totalReadSize_1", "" + downloadedBytes);
          // At end of stream, read returns -1, which counts as an empty read. failCount is never
          // reset, so a body that ends before totalLength stops after 101 such reads and yields
          // status 1.
          while ((!(this.cancelled)) && (downloadedBytes < totalLength))
          {
            int count = in.read(buffer);
            if (count > 0)
            {
              downloadedBytes += count;

              randomfile.write(buffer, 0, count);
              publishProgress(new Long[]{this.downloadedBytes,this.totalLength});


              continue;
            }

            failCount++;
            if (this.failCount > 100)
              break;

          }
          Log.e("length", "" + length);
          Log.e("mLength", "" + totalLength);
          Log.e("totalReadSize", "" + downloadedBytes);
          Log.e("mSkipAmount----------==========", "" + mSkipAmount);
          long startTime = System.currentTimeMillis();
          long totalTime = System.currentTimeMillis() - startTime;
          Log.e("++++++++++++++++++++++totalTime", "" + totalTime);
          Log.e("readFailCount", "" + this.failCount);
          if ((this.failCount > 100) || (this.cancelled))
            result = Integer.valueOf(1);
          else
            result = Integer.valueOf(0);
          return result;
        }
        // Any other status code, such as 404, gives 2 before any folder or file is created.
        result = Integer.valueOf(2);
        return result;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finally
      {
        Log.e("*****************", "*********************");
        // Runs on every path, including the returns inside try, so the connection and the file are
        // released whether the download finished, paused or threw.
        client.getConnectionManager().shutdown();
        try
        {
          if (randomfile != null)
            randomfile.close();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
        Log.e("++++++++++++++++", "+++++++++++++++");
      }
      // Reached only after an exception; it is reported as 1 so the progress already written can
      // be resumed.
      result = Integer.valueOf(1);
      return result;
    }

    result = Integer.valueOf(2);

    return result;
  }

  public final void cancel()
  {
    this.cancelled = true;
  }
}
