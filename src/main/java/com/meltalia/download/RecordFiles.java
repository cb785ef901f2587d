package com.meltalia.download;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class RecordFiles
{
  // Reads a 4-byte little-endian record length.
  private static int readRecordLength(RandomAccessFile file)
    throws IOException
  {
    byte[] arrayOfByte = new byte[4];
    file.read(arrayOfByte);
    byte[] b = new byte[4];
    for (int j = 0; j < 4; j++)
    {
      b[j] = arrayOfByte[(3 - j)];
    }
    ByteArrayInputStream localObject = new ByteArrayInputStream(b);
    return new DataInputStream(localObject).readInt();
  }

  public static InputStream readRecord(RandomAccessFile randomfile)
  {
    InputStream inputstream = null;
    try
    {
      int readRecordLength = readRecordLength(randomfile);
      if ((readRecordLength > 0)
          && (readRecordLength <= randomfile.length() - randomfile.getFilePointer()))
      {
        byte[] arrayOfByte = new byte[readRecordLength];
        randomfile.read(arrayOfByte, 0, arrayOfByte.length);
        inputstream = new ByteArrayInputStream(arrayOfByte);
      }
      else
      {
        inputstream = null;
      }
    }
    catch (IOException localIOException)
    {
    }
    return inputstream;
  }

  // Collects the offset of every record from the current position, then restores the position.
  public static void indexRecords(RandomAccessFile random, Vector<Long> vector)
  {
    long startPosition = 0L;
    try
    {
      startPosition = random.getFilePointer();
      long l = startPosition;

      int i = readRecordLength(random);
      while (i > 0)
      {
        random.skipBytes(i);
        vector.add(Long.valueOf(l));
        l += 4L + i;
        i = readRecordLength(random);
      }
    } catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      try
      {
        random.seek(startPosition);
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
  }

  public static boolean deleteRecursively(String paramString)
  {
    File localFile = new File(paramString);
    boolean bool;
    if (localFile.exists())
    {
      String[] arrayOfString = localFile.list();
      if (arrayOfString != null) {
        for (int i = 0; i < arrayOfString.length; i++)
        {
          String str = localFile + "/" + arrayOfString[i];
          if (new File(str).exists())
            deleteRecursively(paramString + "/" + arrayOfString[i]);
        }
      }
      bool = localFile.delete();
    }
    else
    {
      bool = false;
    }
    return bool;
  }
}
