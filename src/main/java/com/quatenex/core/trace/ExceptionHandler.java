/*
 * Sets up crash reporting and sends reports to the server at G.URL. register fills G's static
 * fields and the device id, creates the traces directory, then on a new thread installs
 * DefaultExceptionHandler as the default handler and uploads any trace file left by an earlier
 * crash. DefaultExceptionHandler also calls formatReport and sendErrorReport at crash time; both
 * read G's fields, so register should run first.
 */
package com.quatenex.core.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.quatenex.core.gzip.ZipUtil;
import com.quatenex.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Default Exception Handler
 * 
 */
@SuppressWarnings("deprecation")
public class ExceptionHandler
{
  public static final String TAG = "ZdsmiExceptionHandler";

  public static final String TRACE_FILE_NAME = "crash.trace";
  /**
   * Device id added to each report; it stays null until register sets it.
   */
  private static String IMEI;
  private static Context _ctx;

  public static void register(Context mCtx, String describe)
  {
    TelephonyManager mTelephonyMgr = (TelephonyManager) mCtx
        .getSystemService(Context.TELEPHONY_SERVICE);
    // getDeviceId needs the phone-state permission; without it a SecurityException ends register
    // before any handler is installed.
    IMEI = mTelephonyMgr.getDeviceId();
    Logger.i(TAG, "Registering default exceptions handler: " + G.URL);

    _ctx = mCtx;
    PackageManager pm = _ctx.getPackageManager();
    String pkName = _ctx.getPackageName();

    PackageInfo pi;
    try
    {
      pi = pm.getPackageInfo(pkName, 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // Without its own package info, register throws rather than leaving the version fields
      // unset.
      throw new RuntimeException("package:" + pkName + " can not found!");
    }

    // setup trace config
    G.APP_VERSION = pi.versionName;
    G.APP_PACKAGE = pi.packageName;

    String traceDir = _ctx.getFilesDir().getAbsolutePath() + "/traces";
    // create dir
    File tmpFile = new File(traceDir + "/");
    tmpFile.mkdirs();

    // Every later read and write of the trace file joins this path with TRACE_FILE_NAME.
    G.FILES_PATH = traceDir;

    G.PHONE_MODEL = android.os.Build.MODEL;
    G.ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
    G.MY_DESCRIBE = describe;

    // dump out trace config
    Logger.i(TAG, "TRACE_VERSION: " + G.TraceVersion);
    Logger.d(TAG, "APP_VERSION: " + G.APP_VERSION);
    Logger.d(TAG, "APP_PACKAGE: " + G.APP_PACKAGE);
    Logger.d(TAG, "FILES_PATH: " + G.FILES_PATH);
    Logger.d(TAG, "URL: " + G.URL);

    // submit stack traces
    Thread t = new Thread()
    {
      // Runs on its own thread so the upload doesn't block register's caller; the handler may not
      // be installed yet when register returns.
      @Override
      public void run()
      {
        // get current handler
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // currentHandler is null when no default was set; the instanceof check keeps a repeated
        // register from wrapping one DefaultExceptionHandler in another, which would report each
        // crash twice.
        if (currentHandler != null)
        {
          Logger.d(TAG, "current handler class=" + currentHandler.getClass().getName());
        }
        // don't register again if already registered
        if (!(currentHandler instanceof DefaultExceptionHandler))
          // register default exceptions handler
          Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));

        // post stack traces
        submitStackTraces();
      }
    };
    t.start();
  }

  /**
   * 提交堆栈报告
   */
  public static void submitStackTraces()
  {
    InputStream is = null;
    File curFile = null;
    boolean isSubmited = false;

    try
    {
      Logger.d(TAG, "Looking for exceptions in: " + G.FILES_PATH);

      // check submit file is exist
      String filename = G.FILES_PATH + "/" + TRACE_FILE_NAME;

      curFile = new File(filename);
      if (!curFile.exists())
        return;

      if (!curFile.isFile())
        return;

      is = new FileInputStream(filename);
      // The file holds the single string formatReport produced, so it is posted as read.
      String traceContent = new String(StreamUtil.getBytes(is));
      // 30000 timeouts here, against 3000 for the crash-time send in DefaultExceptionHandler.
      HttpClient httpClient = TraceHttp.getHttp(30000, 30000);
      isSubmited = sendErrorReport(httpClient, traceContent);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "error", e);
    }
    finally
    {
      try
      {
        if (is != null)
          is.close();

        // delete file
        if (isSubmited && curFile != null)
        {
          // Only a confirmed upload deletes the file; otherwise it stays for the next register to
          // retry.
          curFile.delete();
        }
      }
      catch (Exception e)
      {
        Logger.e(TAG, "error", e);
      }
    }
  }

  /**
   * formatReport
   */
  public static String formatReport(String stackTrace)
  {
    // Builds a JSON-like object with single-quoted keys and values from G's fields and IMEI; a
    // field register hasn't set is written as null.
    StringBuffer errReport = new StringBuffer();
    errReport.append("{");

    errReport.append("'traceTime':").append(System.currentTimeMillis());
    errReport.append(",'packageName':'").append(G.APP_PACKAGE).append("'");
    errReport.append(",'packageVersion':'").append(G.APP_VERSION).append("'");
    errReport.append(",'phoneModel':'").append(G.PHONE_MODEL).append("'");
    errReport.append(",'androidVersion':'").append(G.ANDROID_VERSION).append("'");
    errReport.append(",'imei':'").append(IMEI).append("'");
    errReport.append(",'myDescribe':'").append(G.MY_DESCRIBE).append("'");

    try
    {
      // Base64 keeps the stack trace's own quotes out of the quoted value; if UTF-8 were
      // unsupported, the field would be left out.
      errReport.append(",'stacktrace':'")
          .append(Base64.encodeToString(stackTrace.getBytes("utf-8"), Base64.URL_SAFE)).append("'");
    }
    catch (UnsupportedEncodingException e1)
    {
    }

    errReport.append("}");
    String retReport = "";
    try
    {
      // If ZipUtil.compressAndBase64 throws, the empty string is returned, which sendErrorReport
      // refuses to send.
      retReport = ZipUtil.compressAndBase64(errReport.toString().getBytes("utf-8"));
    }
    catch (Exception ex)
    {
      Logger.e("error", ex);
    }

    return retReport;
  }

  /**
   * Send exception report to server
   */
  public static boolean sendErrorReport(HttpClient http, String report)
  {
    boolean isSend = false;
    try
    {
      if (report == null || "".equals(report.trim()))
        return isSend;

      // setup post data
      List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
      param.add(new BasicNameValuePair("d", report));

      // init post
      HttpPost post = new HttpPost(G.URL);
      post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));

      // send request
      HttpResponse response = http.execute(post);
      // Only status 200 counts as sent; any other status, or any exception from building or
      // running the request, leaves the result false.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
      { // send ok
        Logger.i(TAG, "sended bugreport,url:" + post.getURI().toString());
        isSend = true;
      }
      else
      {
        Logger.i(TAG, "failed send bugreport,url:" + post.getURI().toString() + ",save to file");
      }

    }
    catch (Exception ex)
    {
    }
    return isSend;
  }
}
