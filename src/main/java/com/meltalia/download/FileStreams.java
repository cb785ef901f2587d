/*
 * Opens a file from the app's private files directory by name, returning null instead of throwing
 * when it cannot be opened.
 */
package com.meltalia.download;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileStreams
{
  public static InputStream openFileStream(Context context, String fileName) {
    FileInputStream localFileInputStream = null;
    try
    {
      localFileInputStream = context.openFileInput(fileName);
      return localFileInputStream;
    } catch (IOException localIOException) {
    }
    return localFileInputStream;
  }
}
