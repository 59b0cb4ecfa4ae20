/*
 * Appends a number to a StringBuffer as a time, a size or a plain count, as chosen by MeasureUnit.
 * Times are in microseconds and sizes in bytes. The Unit either fixes the display unit, splits the
 * value into mixed parts, or lets the size of the value pick one. Every number passes through
 * appendNumber, which supplies the sign when the part being written has lost it, and then through
 * FrontendApplication.formatNumber.
 */
package com.zendeno.frontend.detail;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.chart.options.SizeUnit;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.tables.MeasureUnit;

/**
 * Formats measure values for different display units.
 */
public class MetricFormatter {
  // --- FIELDS ---------------------------------------

  private static final int BYTES_PER_KB = 1024;
  /**
   * 1024 × 1024 = 1,048,576 bytes; even times 100 this still fits in an int.
   */
  private static final int BYTES_PER_MB = 1024 * BYTES_PER_KB;
  private static final int MICROS_PER_MS = 1000;
  /**
   * 1000 × 1000 = 1,000,000 µs.
   */
  private static final int MICROS_PER_SECOND = MICROS_PER_MS * MICROS_PER_MS;
  private static final int HUNDRED = 100;

  private static final String SECONDS_SUFFIX = " s";
  private static final String MILLIS_SUFFIX = " ms";
  private static final String MICROS_SUFFIX = " µs";
  private static final String MB_SUFFIX = " MB";
  private static final String KB_SUFFIX = " kB";
  private static final String BYTES_SUFFIX = " bytes";

  // --- PUBLIC METHODS ---------------------------------------

  public static void appendValue(StringBuffer buffer, long value, MeasureUnit measure, Unit unit) {
    // Same as appendFormatted with the flag false, so automatic unit choice stays on.
    appendFormatted(buffer, value, measure, unit, false);
  }

  /**
   * The micros flag turns off automatic unit choice, so with no fixed unit the value stays in µs
   * or bytes. The unit must be the TimeUnit or SizeUnit that matches the measure, or the cast
   * fails. An unknown measure throws AssertionError.
   */
  public static void appendFormatted(StringBuffer buffer, long value, MeasureUnit measure, Unit unit, boolean micros) {
    switch (measure) {
      case TIME:
        appendTime(buffer, value, (TimeUnit) unit, micros);
        break;
      case SIZE:
        appendSize(buffer, value, (SizeUnit) unit, micros);
        break;
      case NUMBER:
        buffer.append(FrontendApplication.formatNumber(value));
        break;
      default:
        throw new AssertionError(measure);
    }
  }

  // --- PRIVATE STATIC METHODS ---------------------------------------

  private static void appendTime(StringBuffer buffer, long value, TimeUnit unit, boolean micros) {
    long absValue = Math.abs(value);
    // Mixed units split the absolute value into seconds, milliseconds and microseconds, separated
    // by spaces. For example, 3,500,250 µs gives "3 s 500 ms 250 µs", and 2,000 µs gives "2 ms 0
    // µs".
    if (unit == TimeUnit.MIXED_UNITS) {
      boolean first = false;
      if (absValue >= MICROS_PER_SECOND) {
        long seconds = absValue / MICROS_PER_SECOND;
        appendNumber(buffer, seconds, value);
        buffer.append(SECONDS_SUFFIX);
        absValue -= seconds * MICROS_PER_SECOND;
        first = true;
      }
      // Once seconds are written, milliseconds follow even when zero, so 1,000,005 µs gives "1 s 0
      // ms 5 µs".
      if (first || absValue >= MICROS_PER_MS) {
        if (first) {
          buffer.append(' ');
        }
        long millis = absValue / MICROS_PER_MS;
        appendNumber(buffer, millis, value);
        buffer.append(MILLIS_SUFFIX);
        absValue -= millis * MICROS_PER_MS;
        first = true;
      }
      if (first) {
        buffer.append(' ');
      }
      appendNumber(buffer, absValue, value);
      buffer.append(MICROS_SUFFIX);
    } else {
      boolean autoUnit = (unit == null || unit == TimeUnit.AUTOMATIC) && !micros;
      // Automatic choice switches to seconds above 100,000,000 µs (100 s) and to milliseconds
      // above 100,000 µs (100 ms). A fixed SECONDS or MILLISECONDS unit applies whatever the
      // value. Example: 250,000 µs in automatic mode gives 250 ms, cut down by integer division.
      if (autoUnit && absValue > MICROS_PER_SECOND * 100 || unit == TimeUnit.SECONDS) {
        appendNumber(buffer, value / MICROS_PER_SECOND, value);
        buffer.append(SECONDS_SUFFIX);
      } else if (autoUnit && absValue > MICROS_PER_MS * 100 || unit == TimeUnit.MILLISECONDS) {
        appendNumber(buffer, value / MICROS_PER_MS, value);
        buffer.append(MILLIS_SUFFIX);
      } else {
        appendNumber(buffer, value, value);
        buffer.append(MICROS_SUFFIX);
      }
    }
  }

  private static void appendSize(StringBuffer buffer, long value, SizeUnit unit, boolean bytes) {
    long absValue = Math.abs(value);
    // Same scheme as appendTime with 1024-based steps, so 1,049,600 bytes in mixed mode gives "1
    // MB 1 kB 0 bytes".
    if (unit == SizeUnit.MIXED_UNITS) {
      boolean first = false;
      if (absValue >= BYTES_PER_MB) {
        long megaBytes = absValue / BYTES_PER_MB;
        appendNumber(buffer, megaBytes, value);
        buffer.append(MB_SUFFIX);
        absValue -= megaBytes * BYTES_PER_MB;
        first = true;
      }
      if (first || absValue >= BYTES_PER_KB) {
        if (first) {
          buffer.append(' ');
        }
        long kiloBytes = absValue / BYTES_PER_KB;
        appendNumber(buffer, kiloBytes, value);
        buffer.append(KB_SUFFIX);
        absValue -= kiloBytes * BYTES_PER_KB;
        first = true;
      }
      if (first) {
        buffer.append(' ');
      }
      appendNumber(buffer, absValue, value);
      buffer.append(BYTES_SUFFIX);
    } else {
      boolean autoUnit = (unit == null || unit == SizeUnit.AUTOMATIC) && !bytes;
      // Automatic choice uses MB above 104,857,600 bytes (100 MB) and kB above 102,400 bytes (100
      // kB).
      if (autoUnit && absValue > BYTES_PER_MB * 100 || unit == SizeUnit.MEGABYTES) {
        appendNumber(buffer, value / BYTES_PER_MB, value);
        buffer.append(MB_SUFFIX);
      } else if (autoUnit && absValue > BYTES_PER_KB * 100 || unit == SizeUnit.KILOBYTES) {
        appendNumber(buffer, value / BYTES_PER_KB, value);
        buffer.append(KB_SUFFIX);
      } else {
        appendNumber(buffer, value, value);
        buffer.append(BYTES_SUFFIX);
      }
    }
  }

  private static void appendNumber(StringBuffer buffer, long number, long value) {
    // Parts cut from the absolute value, and quotients that truncate to zero, are non-negative, so
    // the minus sign is taken from the original value here. A negative number is passed to
    // formatNumber unchanged.
    if (value < 0 && number >= 0) {
      buffer.append('-');
    }
    buffer.append(FrontendApplication.formatNumber(number));
  }
}
