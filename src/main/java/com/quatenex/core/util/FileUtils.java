/*
 * Static helpers for image files under sdPath on external storage, plus loading images from a URL.
 * The static block creates sdPath when the class loads. downloadImage fetches an image, saves it
 * under sdPath as type followed by the URL's last path segment, and posts the decoded Bitmap to a
 * Handler. GetLocalOrNetBitmap reads a URL fully into memory and decodes it without saving
 * anything.
 */
package com.quatenex.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * 文件操作相关
 */
public class FileUtils
{
  /**
   * Ends with a slash, so getImageSd and createSdDir can append a bare name and still land inside
   * this directory.
   */
  public static String sdPath = Environment.getExternalStorageDirectory() + "/.quatenex/images/";

  public String getSdPath()
  {
    return sdPath;
  }
  // 在静态代码块中创建sd卡目录

  static
  {
    createSdDir("");
  }

  /**
   * 判断图片文件是否存在
   * 
   * @param path
   *          文件在Sd上的路径
   * @param imageName
   *          图片文件名称
   * @return
   */
  public static boolean isFileExist(String path, String imageName)
  {
    File file = new File(path + "/" + imageName);
    return file.exists();
  }

  public static File createSdFile(String path, String fileName) throws IOException
  {
    File file = new File(path);
    // The missing-directory step creates sdPath, whatever path is given; downloadImage passes
    // sdPath itself. An existing file is kept, since createNewFile then returns false.
    if (!file.exists())
      createSdDir("");
    File fileI = new File(path + "/" + fileName);
    fileI.createNewFile();
    return fileI;
  }

  /**
   * 字符串处理为文件名称
   * 
   * @param path
   * 
   * @return
   */
  public static String converPathToName(String path)
  {
    // Returns the text after the last slash: "/img/a/b.png" gives "b.png", while "b.png" with no
    // slash gives lastIndexOf -1, so substring starts at 0 and returns it whole. null, empty and
    // the literal "null" give "".
    return (path == null || "".equals(path) || "null".equals(path)) ? "" : path.substring(
        path.lastIndexOf("/") + 1, path.length());
  }

  /**
   * 创建文件夹
   * 
   * @param dirName
   *          文件夹名称
   * @return
   */
  public static File createSdDir(String dirName)
  {
    File dir = new File(sdPath + dirName);
    dir.mkdirs();
    return dir;
  }

  /**
   * 从本地或者网络url读取图片
   * 
   * @param url
   * @return
   */
  public static Bitmap GetLocalOrNetBitmap(String url)
  {
    Bitmap bitmap = null;
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(new URL(url).openStream(), 1024);
      final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
      BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
      FileUtils.copy(in, out);
      out.flush();
      byte[] data = dataStream.toByteArray();
      // decodeByteArray returns null when the bytes aren't a decodable image, so the result can be
      // null without an exception.
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      data = null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {

    byte[] b = new byte[1024];
    int read;
    // read returns -1 only at end of stream; any other count copies exactly that many bytes of the
    // buffer.
    while ((read = in.read(b)) != -1)
    {
      out.write(b, 0, read);
    }
  }

  /**
   * 读取图片
   * 
   * @param fileName
   * 
   * @return 图片，文件不存在时返回null
   * @throws IOException
   */
  public static Bitmap getImageSd(String fileName) throws IOException
  {
    File f = new File(sdPath + fileName);
    if (!f.exists())
    {
      return null;
    }
    return BitmapFactory.decodeFile(sdPath + fileName);
  }

  /***
   * 通过图片url获取图片
   * 
   * @param urlString
   *          图片地址
   * @param type
   * @param hand
   */
  public static void downloadImage(String urlString, String type, Handler hand)
  {
    try
    {
      URL url = new URL(urlString);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoInput(true);
      conn.setConnectTimeout(25000);
      conn.setReadTimeout(90000);
      conn.setRequestMethod("GET");
      conn.connect();
      Log.i("conn", "===" + (conn == null));
      // Up to four tries. On a non-200 reply the connection is replaced with a fresh one, and the
      // next getResponseCode sends that request with the default GET; a 200 saves the image, posts
      // it and breaks.
      for (int i = 0; i < 4; i++)
      {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
          InputStream is = conn.getInputStream();
          // The saved name is type plus the URL's last segment, so type "s_" and ".../a/b.png"
          // give "s_b.png".
          String filename = type + converPathToName(urlString);
          Bitmap bm = BitmapFactory.decodeStream(is);
          FileOutputStream fileOutput = null;
          try
          {
            File file = FileUtils.createSdFile(sdPath, filename);
            fileOutput = new FileOutputStream(file);
            // The format follows the URL's ending: png saves as PNG and jpg as JPEG at quality 75;
            // any other ending leaves the newly created file empty.
            if (urlString.endsWith("png"))
            {
              bm.compress(Bitmap.CompressFormat.PNG, 75, fileOutput);
            }
            else if (urlString.endsWith("jpg"))
            {
              bm.compress(Bitmap.CompressFormat.JPEG, 75, fileOutput);
            }
            fileOutput.flush();
            fileOutput.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            if (fileOutput != null)
            {
              try
              {
                fileOutput.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }
          if (is != null)
          {
            is.close();
          }
          if (conn != null)
          {
            conn.disconnect();
          }
          // The Handler gets a Message whose Bundle holds the Bitmap as a one-element list under
          // "value" and the source URL under "imgurl".
          Bundle b = new Bundle();
          ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
          bitmaps.add(bm);
          b.putParcelableArrayList("value", bitmaps);
          b.putString("imgurl", urlString);
          Message m = new Message();
          m.setData(b);
          hand.sendMessage(m);
          break;
        }
        else
        {
          if (conn != null)
          {
            conn.disconnect();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(90000);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
