package com.meltalia.download;

public abstract interface DataSink
{
  public abstract Object getData();
  public abstract int write(byte[] paramArrayOfByte, int paramInt);
}
