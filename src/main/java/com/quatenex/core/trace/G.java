package com.quatenex.core.trace;

/**
 * Trace settings: ExceptionHandler.register fills them, an app may point URL elsewhere.
 */
public class G
{
  public static String URL = "http://trace.example/trace/report";
  public static final String TraceVersion = "1.0";

  public static String APP_VERSION;
  public static String APP_PACKAGE;
  public static String FILES_PATH;
  public static String PHONE_MODEL;
  public static String ANDROID_VERSION;
  public static String MY_DESCRIBE;
}
