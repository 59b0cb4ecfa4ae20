/*
 * Sets the fraction digits formatDuration adds after the seconds: none, three or six.
 */
package com.zendeno.frontend.export;

public enum TimePrecision {

  SECONDS,
  MILLISECONDS,
  MICROSECONDS

}
