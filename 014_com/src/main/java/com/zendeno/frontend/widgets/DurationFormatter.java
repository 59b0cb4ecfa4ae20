/*
 * Formats a microsecond count as minutes and zero-padded seconds. Depending on the DurationUnit,
 * millisecond and microsecond fractions follow.
 */
package com.zendeno.frontend.widgets;

public abstract class DurationFormatter {
    public static enum DurationUnit {
        SECONDS("s", 1000000),
        MILLISECONDS("ms", 1000),
        MICROSECONDS("\u00b5s", 1);

        private String suffix;
        private int factor;

        private DurationUnit(String suffix, int factor) {
            this.suffix = suffix;
            this.factor = factor;
        }

        public String getSuffix() {
            return suffix;
        }

        public int getFactor() {
            return factor;
        }
    }

    /**
     * Negative input is clamped to zero only when inSecondsAndMinutes is set. Otherwise negative
     * or zero input gives an empty string. Example: 61,234,567 µs gives millis 61234 and remMicros
     * 567, then 61 seconds and remMillis 234, then 1 minute and 1 second, so MILLISECONDS yields
     * "1:01.234". MICROSECONDS adds a further dot and three digits. Minutes are never folded into
     * hours.
     */
    public static String formatDuration(long micros, boolean inSecondsAndMinutes, DurationUnit unit) {
        if (inSecondsAndMinutes && micros < 0L) {
            micros = 0L;
        }
        String fmt = "";
        if (micros >= 0L && (micros != 0L || inSecondsAndMinutes)) {
            long millis = micros / 1000L;
            long remMicros = micros - 1000L * millis;
            int seconds = (int) (millis / 1000L);
            long remMillis = millis - seconds * 1000;
            int minutes = seconds / 60;
            seconds -= 60 * minutes;
            StringBuffer buf = new StringBuffer();
            buf.append(minutes);
            buf.append(':');
            if (seconds < 10) {
                buf.append('0');
            }
            buf.append(seconds);
            if (unit == DurationUnit.MILLISECONDS || unit == DurationUnit.MICROSECONDS) {
                appendFraction(buf, remMillis);
                if (unit == DurationUnit.MICROSECONDS) {
                    appendFraction(buf, remMicros);
                }
            }
            fmt = buf.toString();
        }
        return fmt;
    }

    /**
     * Pads to three digits, so 7 becomes ".007" and 45 becomes ".045".
     */
    private static void appendFraction(StringBuffer buf, long nr) {
        buf.append('.');
        if (nr < 100L) {
            buf.append('0');
        }
        if (nr < 10L) {
            buf.append('0');
        }
        buf.append(nr);
    }
}
