/*
 * Turns a duration in microseconds into minutes:seconds text. Depending on Precision, three-digit
 * millisecond and microsecond fractions follow.
 */
package com.zendeno.frontend.detail;

/**
 * Formats durations given in microseconds.
 */
public abstract class DurationFormat {
  // --- INNER CLASSES ---------------------------------------

  public static enum Precision {
    SECONDS, MILLISECONDS, MICROSECONDS
  }

  // --- PUBLIC METHODS ---------------------------------------

  public static String formatDuration(long micros, boolean ignoreNegative, Precision precision) {
    // With ignoreNegative, negative input is clamped to 0 and zero is still formatted as "0:00".
    // Without it, negative and zero input both give an empty string.
    if (ignoreNegative && micros < 0) {
      micros = 0;
    }
    String result = "";
    if (micros >= 0 && (micros != 0 || ignoreNegative)) {
      // Example: 3,723,456,789 µs splits into 789 µs, 456 ms and 3723 s, then 62 min 3 s. At
      // MICROSECONDS precision this gives "62:03.456.789"; minutes are never folded into hours.
      long millis = micros / 1000;
      micros -= millis * 1000;
      int seconds = (int) (millis / 1000);
      millis -= seconds * 1000L;
      int minutes = seconds / 60;
      seconds -= minutes * 60;
      StringBuffer buffer = new StringBuffer();
      buffer.append(minutes);
      buffer.append(':');
      if (seconds < 10) {
        buffer.append('0');
      }
      buffer.append(seconds);
      if (precision == Precision.MILLISECONDS || precision == Precision.MICROSECONDS) {
        appendFraction(buffer, millis);
        if (precision == Precision.MICROSECONDS) {
          appendFraction(buffer, micros);
        }
      }
      result = buffer.toString();
    }
    return result;
  }

  // --- PRIVATE STATIC METHODS ---------------------------------------

  private static void appendFraction(StringBuffer buffer, long frac) {
    buffer.append('.');
    // Pads to three digits, so 5 becomes ".005" and 45 becomes ".045".
    if (frac < 100) {
      buffer.append('0');
    }
    if (frac < 10) {
      buffer.append('0');
    }
    buffer.append(frac);
  }
}
