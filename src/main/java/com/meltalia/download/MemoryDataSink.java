/*
 * Collects written chunks in memory; getData returns a new byte array copy of everything written
 * so far.
 */
package com.meltalia.download;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public final class MemoryDataSink
  implements DataSink
{
  private ByteArrayOutputStream cache = new ByteArrayOutputStream();

  public final Object getData()
  {
    Log.e("cache.toByteArray()", "" + this.cache.toByteArray().length);
    return this.cache.toByteArray();
  }

  public final int write(byte[] data, int length)
  {
    // Only the first length bytes of data are kept; write always returns 0.
    this.cache.write(data, 0, length);
    return 0;
  }
}
