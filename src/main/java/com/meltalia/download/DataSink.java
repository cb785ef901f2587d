/*
 * Destination for downloaded bytes: write takes one chunk, and getData ends the sink and returns
 * what it yields.
 */
package com.meltalia.download;

public abstract interface DataSink
{
  public abstract Object getData();
  public abstract int write(byte[] data, int length);
}
