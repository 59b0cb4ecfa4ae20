/*
 * Formats a duration given in microseconds as minutes:seconds, optionally followed by three-digit
 * millisecond and microsecond fractions. For example, 62,345,678 µs at MICROSECONDS resolution
 * splits into 1 minute, 2 s, 345 ms and 678 µs and gives "1:02.345.678". Each Resolution carries a
 * localized label and its divisor in microseconds.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.frontend.FrontendMessages;

public abstract class DurationFormat {

    public enum Resolution {

        SECONDS(FrontendMessages.getMessage("resolution.seconds"), 1000 * 1000),
        MILLISECONDS(FrontendMessages.getMessage("resolution.milliseconds"), 1000),
        MICROSECONDS(FrontendMessages.getMessage("resolution.microseconds"), 1);

        private final String label;
        private final int divisor;

        Resolution(String label, int divisor) {
            this.label = label;
            this.divisor = divisor;
        }

        public String getLabel() {
            return label;
        }

        public int getDivisor() {
            return divisor;
        }
    }

    public static String formatDuration(long microseconds,
                                        final boolean force,
                                        final Resolution precision) {
        // With force, negative input is clamped to 0, so the result is "0:00". Without force, zero
        // or negative input gives the empty string.
        if (force && microseconds < 0) {
            microseconds = 0;
        }
        String result = "";
        if (microseconds >= 0 && (microseconds != 0 || force)) {
            long milliseconds = microseconds / 1000;
            long microsecondsPart = microseconds - milliseconds * 1000;
            int seconds = (int) (milliseconds / 1000);
            long millisecondsPart = milliseconds - (long) seconds * 1000;
            // Minutes are not wrapped into hours, so 7,500,000,000 µs gives "125:00".
            int minutes = seconds / 60;
            int secondsPart = seconds - minutes * 60;

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(minutes);
            stringBuffer.append(':');
            if (secondsPart < 10) {
                stringBuffer.append('0');
            }
            stringBuffer.append(secondsPart);

            if (precision == Resolution.MILLISECONDS || precision == Resolution.MICROSECONDS) {
                appendFraction(stringBuffer, millisecondsPart);
                if (precision == Resolution.MICROSECONDS) {
                    appendFraction(stringBuffer, microsecondsPart);
                }
            }
            result = stringBuffer.toString();
        }
        return result;
    }

    /**
     * Pads the part to three digits: 5 becomes ".005", 45 becomes ".045" and 345 stays ".345". It
     * is used for both the millisecond and the microsecond part, and each lies in 0..999.
     */
    private static void appendFraction(StringBuffer stringBuffer, long millisecondsPart) {
        stringBuffer.append('.');
        if (millisecondsPart < 100) {
            stringBuffer.append('0');
        }
        if (millisecondsPart < 10) {
            stringBuffer.append('0');
        }
        stringBuffer.append(millisecondsPart);
    }
}
