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
  private volatile boolean cancelled = false;
  private int cartoonId;
  private Context context;
  private int failCount = 0;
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

  protected final void onPostExecute(Object localObject)
  {
    Integer localInteger = (Integer)localObject;
    super.onPostExecute(localInteger);
    if (localInteger.intValue() == 0)
      this.listener.onSuccess();
    if (localInteger.intValue() == 2)
      this.listener.onError();
    if (localInteger.intValue() == 1)
    {
      long b = this.downloadedBytes;
      long a = this.totalLength;
      Log.e("pause------", "pause-------");
      SkipInfo localSkipInfo = new SkipInfo();
      localSkipInfo.cartoonId = this.cartoonId;
      localSkipInfo.currentLength = b;
      localSkipInfo.totalLength = a;
      this.listener.onPaused(localSkipInfo);
    }
  }

  protected final void onProgressUpdate(Object[] params) {
    Long[] arrayOfLong = (Long[])params;
    super.onProgressUpdate(arrayOfLong);
    this.listener.onProgress(arrayOfLong[0].longValue(), arrayOfLong[1].longValue());
  }

  public DownloadTask()
  {
  }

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
    Integer local = null;
    if ((this.listener != null) && (this.url != null))
    {
      Log.e("mSkipAmount_1", "" + mSkipAmount);

      client = new HttpClientFactory().createClient(this.context);
      localHttpGet = new HttpGet(url);
      if (mSkipAmount > 0L)
      {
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
          File InputStreamFolder = new File(Configuration.getDownloadLocalDirectory(this.cartoonId));
          if (!InputStreamFolder.exists())
            InputStreamFolder.mkdirs();
          File InputStreamCacheFile = new File(Configuration.getDownloadLocalPath(this.cartoonId));
          if (!InputStreamCacheFile.exists())
            InputStreamCacheFile.createNewFile();

          randomfile = new RandomAccessFile(Configuration.getDownloadLocalPath(this.cartoonId), "rw");
          randomfile.seek(mSkipAmount);
          entity = response.getEntity();
          InputStream localInputStream = entity.getContent();

          long length = entity.getContentLength();
          if (totalLength < length) {
            this.totalLength = length;
          }

          byte[] arrayOfByte;
          if (NetworkUtils.isWapNetwork(context))
            arrayOfByte = new byte[1024 * 10];
          else
            arrayOfByte = new byte[1024 * 50];

          downloadedBytes += this.mSkipAmount;
          Log.e("totalReadSize_1", "" + downloadedBytes);
          while ((!(this.cancelled)) && (downloadedBytes < totalLength))
          {
            int length1 = localInputStream.read(arrayOfByte);
            if (length1 > 0)
            {
              downloadedBytes += length1;

              randomfile.write(arrayOfByte, 0, length1);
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
            local = Integer.valueOf(1);
          else
            local = Integer.valueOf(0);
          return local;
        }
        local = Integer.valueOf(2);
        return local;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finally
      {
        Log.e("*****************", "*********************");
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
      local = Integer.valueOf(1);
      return local;
    }

    local = Integer.valueOf(2);

    return local;
  }

  public final void cancel()
  {
    this.cancelled = true;
  }
}
