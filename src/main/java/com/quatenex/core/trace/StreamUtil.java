package com.quatenex.core.trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil
{
  /**
   * All the bytes left in the stream; the stream is not closed.
   */
  public static byte[] getBytes(InputStream is) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = is.read(buffer)) != -1)
    {
      bos.write(buffer, 0, len);
    }
    return bos.toByteArray();
  }
}
