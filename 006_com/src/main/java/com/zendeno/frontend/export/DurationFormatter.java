package com.zendeno.frontend.export;

public abstract class DurationFormatter {

  /**
   * Formats a duration as minutes and seconds, optionally followed by fractions of a second.
   * Negative and zero durations are rendered as "" by default. If clampNegative is set,
   * negative durations are treated as zero and zero durations are rendered.
   *
   * @param duration      the duration in microseconds.
   * @param clampNegative whether to render negative and zero durations as zero instead of "".
   * @param precision     the precision of the rendered fractions of a second.
   * @return the formatted duration.
   */
  public static String formatDuration(long duration, boolean clampNegative, TimePrecision precision) {
    if (clampNegative && duration < 0) duration = 0;
    String result = "";
    // Only zero is rendered when clamping; without it, zero and negative durations yield "".
    if (duration >= 0 && (duration != 0 || clampNegative)) {
      long millis = duration / 1000;
      long micros = duration - millis * 1000;
      // Example: 75123456 µs gives "1:15", "1:15.123" or "1:15.123.456" by precision; minutes are
      // not wrapped into hours.
      int seconds = (int) (millis / 1000);
      long subSeconds = millis - seconds * 1000;
      int minutes = seconds / 60;
      seconds -= minutes * 60;
      StringBuffer buffer = new StringBuffer();
      buffer.append(minutes);
      buffer.append(':');
      if (seconds < 10) buffer.append('0');
      buffer.append(seconds);
      if (precision == TimePrecision.MILLISECONDS || precision == TimePrecision.MICROSECONDS) {
        appendFraction(buffer, subSeconds);
        if (precision == TimePrecision.MICROSECONDS) {
          appendFraction(buffer, micros);
        }
      }
      result = buffer.toString();
    }
    return result;
  }

  /**
   * Pads to three digits, so 5 becomes ".005".
   */
  private static void appendFraction(StringBuffer buffer, long fraction) {
    buffer.append('.');
    if (fraction < 100) buffer.append('0');
    if (fraction < 10) buffer.append('0');
    buffer.append(fraction);
  }

}
