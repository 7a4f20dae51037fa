/*
 * Handles an uncaught exception by turning its stack trace into a report with
 * ExceptionHandler.formatReport and trying to post it at once with
 * ExceptionHandler.sendErrorReport, using 3000 timeouts. If that fails, it writes the report to
 * the trace file under G.FILES_PATH, so register in ExceptionHandler must set that path before a
 * crash. The exception is then handed to the handler that was installed before this one.
 */
package com.quatenex.core.trace;

import com.quatenex.core.util.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.client.HttpClient;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
  private Thread.UncaughtExceptionHandler defaultExceptionHandler;

  public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler)
  {
    defaultExceptionHandler = pDefaultExceptionHandler;
  }

  // default handler override
  @Override
  public void uncaughtException(Thread t, Throwable e)
  {
    String report = null;

    try
    {
      Writer pInfo = new StringWriter();
      PrintWriter printWriter = new PrintWriter(pInfo);
      e.printStackTrace(printWriter);

      report = ExceptionHandler.formatReport(pInfo.toString());
      // 尝试即时发送
      if (!immediateSend(report))
      {
        // 如果立刻发送不成功保存到文件
        saveToFile(report);
      }
      Logger.i(pInfo.toString());
    }
    catch (Exception ex)
    {
      // report stays null if formatReport itself threw; once a report exists, it is saved even
      // when the send step threw.
      if (report != null)
        saveToFile(report);

      Logger.e("error", ex);
    }

    // hand the exception on to the previously installed handler
    defaultExceptionHandler.uncaughtException(t, e);
  }

  /**
   * 立刻发送异常报告
   */
  private boolean immediateSend(String pReport)
  {
    // immediate send report
    HttpClient http = TraceHttp.getHttp(3000, 3000);
    return ExceptionHandler.sendErrorReport(http, pReport);
  }

  /**
   * 保存报告到文件
   */
  private void saveToFile(String pReport)
  {
    BufferedWriter writer = null;

    try
    {
      // One fixed file name, opened without append, so a newer crash report replaces any earlier
      // one not yet uploaded.
      String filename = G.FILES_PATH + "/" + ExceptionHandler.TRACE_FILE_NAME;

      // write to filename
      writer = new BufferedWriter(new FileWriter(filename, false));
      writer.write(pReport);
      writer.flush();
    }
    catch (Exception ex)
    {
      Logger.e("error", ex);
    }
    finally
    {
      if (writer != null)
        try
        {
          writer.close();
        }
        catch (IOException ex)
        {
          Logger.e("error", ex);
        }
    }
  }
}
