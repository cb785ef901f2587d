/*
 * Writes downloaded bytes into a named file in the app's private files directory. The constructor
 * first reads any existing file of that name into cache, then opens a new output stream on it.
 * write adds chunks to that stream, and getData closes it.
 */
package com.meltalia.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileDataSink
  implements DataSink
{
  private Context context;
  private String fileName;
  private byte[] cache = null;
  private FileOutputStream output;

  public FileDataSink(Context context, String fileName)
  {
    this.context = context;
    this.fileName = fileName;
    try
    {
      File localFile = new File(this.context.getFilesDir() + "/" + this.fileName);
      Log.e("getPath", localFile.getPath());
      if (localFile.exists()) {
        FileInputStream localFileInputStream = this.context.openFileInput(this.fileName);
        // available() on a local file stream reports the remaining size, used here as the whole
        // file length for a single read.
        this.cache = new byte[localFileInputStream.available()];
        localFileInputStream.read(this.cache);
        localFileInputStream.close();
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localFileNotFoundException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    try
    {
      // Opened without MODE_APPEND, so the file is truncated and its earlier content remains only
      // in cache.
      this.output = this.context.openFileOutput(this.fileName, Context.MODE_WORLD_READABLE);
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localFileNotFoundException.printStackTrace();
    }
  }

  public final Object getData()
  {
    try
    {
      // After this, write fails on the closed stream and surfaces as a RuntimeException. null is
      // returned because the file itself holds the result.
      this.output.close();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return null;
  }

  public final int write(byte[] data, int length)
  {
    try
    {
      this.output.write(data, 0, length);
    }
    catch (IOException localIOException) {
      // Wrapped as unchecked because the DataSink write signature declares no exceptions.
      throw new RuntimeException(localIOException);
    }
    return 0;
  }
}
