package com.quatenex.core.util;

import android.util.Log;

/**
 * Class provide level logging methods
 * 
 */
public final class Logger
{
  /**
   * Default tag of logging
   */
  private static final String TAG = "GHMI";

  /**
   * log level for level logging
   */
  private static int OFF = LogLevel.OFF.val();

  /**
   * These mirror the LogLevel numbers: VERBOSE, DEBUG, INFO, WARN, ERROR and ASSERT, lowest first.
   */
  private static int VERBOSE = LogLevel.VERBOSE.val();

  private static int INFO = LogLevel.INFO.val();

  private static int DEBUG = LogLevel.DEBUG.val();

  private static int WARN = LogLevel.WARN.val();

  private static int ERROR = LogLevel.ERROR.val();

  private static int ASSERT = LogLevel.ASSERT.val();

  private static int ALL = LogLevel.ALL.val();

  /**
   * set logging level for Logger
   */
  private static int level = OFF;

  /**
   * Send a VERBOSE log message
   */
  public static void v(String msg)
  {
    // Logging starts out off: level begins at OFF (10), above every message level, so nothing
    // prints until setLevel lowers it.
    if (level <= VERBOSE)
      Log.v(TAG, buildMessage(msg));
  }

  /**
   * Send a VERBOSE log message
   */
  public static void v(String tag, String msg)
  {
    if (level <= VERBOSE)
      Log.v(tag, buildMessage(msg));
  }

  /**
   * Send a VERBOSE log message and log the exception.
   */
  public static void v(String msg, Throwable thr)
  {
    if (level <= VERBOSE)
      Log.v(TAG, buildMessage(msg), thr);
  }

  /**
   * Send a VERBOSE log message and log the exception.
   */
  public static void v(String tag, String msg, Throwable thr)
  {
    if (level <= VERBOSE)
      Log.v(tag, buildMessage(msg), thr);
  }

  /**
   * Send a DEBUG log message
   */
  public static void d(String msg)
  {
    if (level <= DEBUG)
      Log.d(TAG, buildMessage(msg));
  }

  /**
   * Send a DEBUG log message
   */
  public static void d(String tag, String msg)
  {
    if (level <= DEBUG)
      Log.d(tag, buildMessage(msg));
  }

  /**
   * Send a DEBUG log message and log the exception.
   */
  public static void d(String msg, Throwable thr)
  {
    if (level <= DEBUG)
      Log.d(TAG, buildMessage(msg), thr);
  }

  /**
   * Send a DEBUG log message and log the exception.
   */
  public static void d(String tag, String msg, Throwable thr)
  {
    if (level <= DEBUG)
      Log.d(tag, buildMessage(msg), thr);
  }

  /**
   * Send a INFO log message
   */
  public static void i(String msg)
  {
    if (level <= INFO)
      Log.i(TAG, buildMessage(msg));
  }

  /**
   * Send a INFO log message
   */
  public static void i(String tag, String msg)
  {
    if (level <= INFO)
      Log.i(tag, buildMessage(msg));
  }

  /**
   * Send a INFO log message and log the exception.
   */
  public static void i(String msg, Throwable thr)
  {
    if (level <= INFO)
      Log.i(TAG, buildMessage(msg), thr);
  }

  /**
   * Send a INFO log message and log the exception.
   */
  public static void i(String tag, String msg, Throwable thr)
  {
    if (level <= INFO)
      Log.i(tag, buildMessage(msg), thr);
  }

  /**
   * Send a ERROR log message
   */
  public static void e(String msg)
  {
    if (level <= ERROR)
      Log.e(TAG, buildMessage(msg));
  }

  /**
   * Send a ERROR log message
   */
  public static void e(String tag, String msg)
  {
    if (level <= ERROR)
      Log.e(tag, buildMessage(msg));
  }

  /**
   * Send a WARN log message
   */
  public static void w(String msg)
  {
    if (level <= WARN)
      Log.w(TAG, buildMessage(msg));
  }

  /**
   * Send a WARN log message
   */
  public static void w(String tag, String msg)
  {
    if (level <= WARN)
      Log.w(tag, buildMessage(msg));
  }

  /**
   * Send a WARN log message and log the exception.
   */
  public static void w(String msg, Throwable thr)
  {
    if (level <= WARN)
      Log.w(TAG, buildMessage(msg), thr);
  }

  /**
   * Send a WARN log message and log the exception.
   */
  public static void w(String tag, String msg, Throwable thr)
  {
    if (level <= WARN)
      Log.w(tag, buildMessage(msg), thr);
  }

  /**
   * Send a WARN log exception.
   */
  public static void w(Throwable thr)
  {
    // The message is only the caller prefix from buildMessage, followed by the exception.
    if (level <= WARN)
      Log.w(TAG, buildMessage(""), thr);
  }

  /**
   * Send a ERROR log message and log the exception.
   */
  public static void e(String tag, String msg, Throwable thr)
  {
    if (level <= ERROR)
      Log.e(tag, buildMessage(msg), thr);
  }

  /**
   * Send a ERROR log message and log the exception.
   */
  public static void e(String msg, Throwable thr)
  {
    if (level <= ERROR)
      Log.e(TAG, buildMessage(msg), thr);
  }

  /**
   * setLevel
   */
  public static void setLevel(LogLevel flag)
  {
    // flag must not be null.
    level = flag.val();
  }

  /**
   * is verbos enabled
   */
  public static boolean isVerbosEnabled()
  {
    return level <= VERBOSE;
  }

  /**
   * is log off
   */
  public static boolean isLogOff()
  {
    // True only at exactly OFF. ASSERT (6) also blocks every logging method here, yet this returns
    // false for it.
    return level == OFF;
  }

  /**
   * is info enabled
   */
  public static boolean isInfoEnabled()
  {
    return level <= INFO;
  }

  /**
   * is debug enabled
   */
  public static boolean isDebugEnabled()
  {
    return level <= DEBUG;
  }

  /**
   * is warn enabled
   */
  public static boolean isWarnEnabled()
  {
    return level <= WARN;
  }

  /**
   * is error enabled
   */
  public static boolean isErrorEnabled()
  {
    return level <= ERROR;
  }

  /**
   * is assert enabled
   */
  public static boolean isAssertEnabled()
  {
    return level <= ASSERT;
  }

  /**
   * is all log enabled
   */
  public static boolean isAllEnabled()
  {
    // True only at ALL (0). VERBOSE (1) also lets every method here log, yet this returns false
    // for it.
    return level == ALL;
  }

  /**
   * Building Message for log
   * 
   * @param msg
   *          The message you would like logged.
   */
  protected static String buildMessage(String msg)
  {
    // Index 2 skips buildMessage and the public Logger method, pointing at the code that called
    // Logger. This holds only while every public method calls buildMessage directly; one more
    // wrapper layer would report the wrong caller. The stack is captured only after the level
    // check passes.
    StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];

    StringBuilder sbMsg = new StringBuilder();

    sbMsg.append(caller.getClassName()).append(".").append(caller.getMethodName()).append("(");
    sbMsg.append(caller.getFileName()).append(":").append(caller.getLineNumber()).append("): ");
    sbMsg.append(msg);

    return sbMsg.toString();
  }
}
