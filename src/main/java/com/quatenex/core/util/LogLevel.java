package com.quatenex.core.util;

public enum LogLevel
{
  /**
   * Logger prints a call only when the set level's number is at most the call's number.
   */
  ALL(0), VERBOSE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5), ASSERT(6), OFF(10);

  // values fields
  private int value;

  // enum constructor
  LogLevel(int val)
  {
    value = val;
  }

  /**
   * get enum value
   */
  int val()
  {
    return value;
  }
}
