/*
 * Reads files made of length-prefixed records, where each record is a 4-byte little-endian length
 * followed by that many bytes. readRecord returns the next record as a stream. indexRecords lists
 * record offsets and leaves the file pointer where it was. deleteRecursively removes a file or a
 * whole directory tree.
 */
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
    byte[] bytes = new byte[4];
    file.read(bytes);
    byte[] reversed = new byte[4];
    // Reversing the bytes gives the big-endian order DataInputStream.readInt expects; for example,
    // the bytes 0A 00 00 00 give 10.
    for (int j = 0; j < 4; j++)
    {
      reversed[j] = bytes[(3 - j)];
    }
    return new DataInputStream(new ByteArrayInputStream(reversed)).readInt();
  }

  public static InputStream readRecord(RandomAccessFile randomfile)
  {
    InputStream inputstream = null;
    try
    {
      int readRecordLength = readRecordLength(randomfile);
      // A zero or negative length, or one longer than the bytes left in the file, returns null
      // with the pointer already 4 bytes further on.
      if ((readRecordLength > 0)
          && (readRecordLength <= randomfile.length() - randomfile.getFilePointer()))
      {
        byte[] record = new byte[readRecordLength];
        randomfile.read(record, 0, record.length);
        inputstream = new ByteArrayInputStream(record);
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
      long offset = startPosition;

      int length = readRecordLength(random);
      // Stops at the first length of 0 or less. At end of file read fills nothing, so the zeroed
      // array yields 0 and ends the loop.
      while (length > 0)
      {
        random.skipBytes(length);
        vector.add(Long.valueOf(offset));
        // Example: records of 10 and 6 bytes starting at offset 0 give offsets 0 and 14.
        offset += 4L + length;
        length = readRecordLength(random);
      }
    } catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      try
      {
        // Restoring the start position lets the caller read records from where it was before
        // indexing.
        random.seek(startPosition);
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
  }

  public static boolean deleteRecursively(String path)
  {
    File file = new File(path);
    boolean deleted;
    if (file.exists())
    {
      String[] names = file.list();
      if (names != null) {
        for (int i = 0; i < names.length; i++)
        {
          String child = file + "/" + names[i];
          // Children are deleted first because File.delete fails on a non-empty directory. Only
          // the top-level delete decides the return value.
          if (new File(child).exists())
            deleteRecursively(path + "/" + names[i]);
        }
      }
      deleted = file.delete();
    }
    else
    {
      deleted = false;
    }
    return deleted;
  }
}
