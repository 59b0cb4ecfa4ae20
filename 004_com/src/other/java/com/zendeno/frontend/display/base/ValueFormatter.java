/*
 * Renders profiling numbers as text: times in microseconds, sizes in bytes, counts and samples
 * through the application's number format, plus percentage changes, deltas, rates and event
 * counts. A Scale option fixes the unit, splits the value into mixed units, or promotes it
 * automatically past 100 of the larger unit. The public methods append to a caller's StringBuilder
 * so pieces chain into one line, and appendChange, appendDelta and appendRate all route back
 * through appendValue.
 */
package com.zendeno.frontend.display.base;

import com.zendeno.backend.view.RateInfo;
import com.zendeno.backend.view.options.DeltaMode;
import com.zendeno.backend.view.options.Scale;
import com.zendeno.backend.view.options.SizeScale;
import com.zendeno.backend.view.options.TimeScale;
import com.zendeno.core.CoreMessages;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public class ValueFormatter {
    /**
     * Decimal factors throughout: one kB is 1000 bytes and one MB 1,000,000, matching 1000 µs per
     * ms.
     */
    private static final int MICROS_PER_MILLI = 1000;
    private static final int MICROS_PER_SECOND = 1000 * MICROS_PER_MILLI;
    private static final int BYTES_PER_KB = 1000;
    private static final int BYTES_PER_MB = 1000 * BYTES_PER_KB;
    private static final int PERCENT_FACTOR = 100;
    
    /**
     * The suffix after a value in seconds
     */
    private static final String SECONDS_SUFFIX = " s";
    
    /**
     * The suffix after a value in milliseconds
     */
    private static final String MS_SUFFIX = " ms";
    
    /**
     * The suffix after a value in microseconds
     */
    private static final String MICROS_SUFFIX = " \u00B5s";
    
    /**
     * The suffix after a value in megabytes
     */
    private static final String MB_SUFFIX = " MB";
    
    /**
     * The suffix after a value in kilobytes
     */
    private static final String KB_SUFFIX = " kB";
    
    /**
     * The suffix after a value in bytes
     */
    private static final String BYTES_SUFFIX = ' ' + CoreMessages.getString("size.scale.bytes");
    
    public static String formatValue(long value, StatisticsUnit valueKind, Scale scale) {
        StringBuilder buffer = new StringBuilder();
        appendValue(buffer, value, valueKind, scale);
        return buffer.toString();
    }

    public static void appendValue(StringBuilder buffer, long value, StatisticsUnit valueKind, Scale scale) {
        appendValueWithParens(buffer, value, valueKind, scale, false);
    }
    
    /**
     * excludeSuffix removes no suffix; it only turns off automatic promotion so an AUTOMATIC or
     * null scale keeps the base unit. The scale must be a TimeScale for TIME and a SizeScale for
     * SIZE, or null, else the cast fails.
     */
    public static void appendValueWithParens(StringBuilder buffer, long value, StatisticsUnit valueKind, Scale scale, boolean excludeSuffix) {
        switch(valueKind) {
            case TIME:
                appendTime(buffer, value, (TimeScale)scale, excludeSuffix);
                break;
            case SIZE:
                appendSize(buffer, value, (SizeScale)scale, excludeSuffix);
                break;
            case COUNT:
                buffer.append(FrontendApplication.formatNumber(value));
                break;
            case SAMPLES:
                buffer.append(FrontendApplication.formatNumber(value));
                break;
            default:
                // Reached when a new StatisticsUnit has no branch here.
                throw new AssertionError(valueKind);
        }
    }
    
    /**
     * In MIXED_UNITS each part gets its own sign through appendSigned, so -1234567 gives -1 s -234
     * ms -567 µs. Once seconds appear, milliseconds are always written, so 1000005 gives 1 s 0 ms
     * 5 µs, while values under one millisecond show microseconds only.
     */
    private static void appendTime(StringBuilder buffer, long value, TimeScale timeScale, boolean excludeSuffix) {
        long remainingValue = Math.abs(value);
        
        if (timeScale == TimeScale.MIXED_UNITS) {
            boolean appendedNonZero = false;
            
            if (remainingValue >= MICROS_PER_SECOND) {
                long scaledValue = (long) (remainingValue / MICROS_PER_SECOND);
                appendSigned(buffer, scaledValue, value);
                buffer.append(SECONDS_SUFFIX);
                remainingValue -= scaledValue * MICROS_PER_SECOND;
                appendedNonZero = true;
            }
            
            if (appendedNonZero || remainingValue >= MICROS_PER_MILLI) {
                if (appendedNonZero) 
                    buffer.append(' ');
                long scaledValue = (long) (remainingValue / MICROS_PER_MILLI);
                appendSigned(buffer, scaledValue, value);
                buffer.append(MS_SUFFIX);
                remainingValue -= scaledValue * MICROS_PER_MILLI;
                appendedNonZero = true;
            }
            
            if (appendedNonZero) 
                buffer.append(' ');
            appendSigned(buffer, remainingValue, value);
            buffer.append(MICROS_SUFFIX);
        } else {
            boolean autoScale = timeScale == null || timeScale == TimeScale.AUTOMATIC;
            
            // && binds tighter than ||, so a fixed SECONDS scale always matches, and automatic
            // mode switches to seconds only above 100,000,000 µs. For example 150000 µs in
            // automatic mode becomes 150 ms, while 90000 µs stays in microseconds.
            if (autoScale && !excludeSuffix && remainingValue > (100 * MICROS_PER_SECOND) || timeScale == TimeScale.SECONDS) {
                // Integer division truncates toward zero, so -500 µs at SECONDS gives 0 and
                // appendSigned adds the minus, producing -0 s.
                appendSigned(buffer, (value / MICROS_PER_SECOND), value);
                buffer.append(SECONDS_SUFFIX);
            } else if (autoScale && !excludeSuffix && remainingValue > (100 * MICROS_PER_MILLI) || timeScale == TimeScale.MILLISECONDS) {
                appendSigned(buffer, (value / MICROS_PER_MILLI), value);
                buffer.append(MS_SUFFIX);
            } else {
                appendSigned(buffer, value, value);
                buffer.append(MICROS_SUFFIX);
            }
        }
    }
    
    /**
     * Mirrors appendTime with bytes: MIXED_UNITS splits into MB, kB and bytes, and automatic
     * scaling moves to MB above 100,000,000 bytes and to kB above 100,000.
     */
    private static void appendSize(StringBuilder buffer, long value, SizeScale sizeScale, boolean excludeSuffix) {
        long remainingValue = Math.abs(value);
        
        if (sizeScale == SizeScale.MIXED_UNITS) {
            boolean appendedNonZero = false;
            
            if (remainingValue >= BYTES_PER_MB) {
                long scaledValue = (long) (remainingValue / BYTES_PER_MB);
                appendSigned(buffer, scaledValue, value);
                buffer.append(MB_SUFFIX);
                remainingValue -= scaledValue * BYTES_PER_MB;
                appendedNonZero = true;
            }
            
            if (appendedNonZero || remainingValue >= BYTES_PER_KB) {
                if (appendedNonZero) 
                    buffer.append(' ');
                long scaledValue = (long) (remainingValue / BYTES_PER_KB);
                appendSigned(buffer, scaledValue, value);
                buffer.append(KB_SUFFIX);
                remainingValue -= scaledValue * BYTES_PER_KB;
                appendedNonZero = true;
            }
            
            if (appendedNonZero) 
                buffer.append(' ');
            appendSigned(buffer, remainingValue, value);
            buffer.append(BYTES_SUFFIX);
        } else {
            boolean autoScale = sizeScale == null || sizeScale == SizeScale.AUTOMATIC;
            
            if (autoScale && !excludeSuffix && remainingValue > (100 * BYTES_PER_MB) || sizeScale == SizeScale.MEGABYTES) {
                appendSigned(buffer, (value / BYTES_PER_MB), value);
                buffer.append(MB_SUFFIX);
            } else if (autoScale && !excludeSuffix && remainingValue > (100 * BYTES_PER_KB) || sizeScale == SizeScale.KILOBYTES) {
                appendSigned(buffer, (value / BYTES_PER_KB), value);
                buffer.append(KB_SUFFIX);
            } else {
                appendSigned(buffer, value, value);
                buffer.append(BYTES_SUFFIX);
            }
        }
    }
    
    /**
     * sign carries the original value's sign; a minus is added only when value itself is zero or
     * positive, while a negative value is passed to formatNumber unchanged.
     */
    private static void appendSigned(StringBuilder buffer, long value, long sign) {
        if (sign < 0 && value >= 0) 
            buffer.append('-');
        buffer.append(FrontendApplication.formatNumber(value));
    }

    /**
     * The percentage is displayedValue divided by baseValue times 100, rounded: 50 against 200
     * gives +25 %, -30 against 200 gives -15 %, and a zero result shows ±0 %. A zero base with a
     * nonzero value always prints +Inf %, even when the value is negative.
     */
    public static void appendPercent(StringBuilder buffer, long baseValue, long displayedValue, boolean wrapInBraces) {
        float increase;
        if (baseValue == 0 && displayedValue == 0) {
            // 0 / 0 is shown as no change
            increase = 0;
        } else if (baseValue == 0) {
            // If baseValue is zero and value is non-zero then the change is infinite (prevents
            // division by zero)
            increase = Float.POSITIVE_INFINITY;
        } else {
            increase = 1.0f * displayedValue / baseValue;
        }

        if (wrapInBraces)
            buffer.append(" (");

        if (increase == 0) 
            buffer.append( '\u00B1' /* +- symbol */);
        else if (increase > 0) 
            buffer.append('+');
        
        if (Float.isInfinite(increase)) 
            buffer.append("Inf");
        else 
            buffer.append(Math.round(PERCENT_FACTOR * increase));
        
        buffer.append(" %");

        if (wrapInBraces) 
            buffer.append(")");
    }
    
    /**
     * VALUES puts the delta first with the percentage in parentheses; any other mode reverses
     * that. For a TIME value of 50 µs against 200 this gives +50 µs (+25 %) or +25 % (+50 µs).
     */
    public static void appendChange(StringBuilder buffer, long value, long reference, DeltaMode deltaMode, StatisticsUnit valueKind, Scale appliedScale) {
        if (deltaMode == DeltaMode.VALUES) {
            appendDelta(buffer, value, false, valueKind, appliedScale);
            appendPercent(buffer, reference, value, true);
        } else {
            appendPercent(buffer, reference, value, false);
            appendDelta(buffer, value, true, valueKind, appliedScale);
        }
    }

    public static void appendDelta(StringBuilder buffer, long value, boolean wrapInBraces, StatisticsUnit valueKind, Scale appliedScale) {
        if (wrapInBraces) 
            buffer.append(" ("); 

        // Only positive values get an explicit plus; negatives take their sign from appendValue
        // and zero gets none.
        if (value > 0) 
            buffer.append("+"); 
        appendValue(buffer, value, valueKind, appliedScale);
        
        if (wrapInBraces) 
            buffer.append(")");
    }
    
    /**
     * Formats the rate as a time using the RateInfo's scale, which must be a TimeScale. For
     * relative rates with events it adds the per-event average in brackets by integer division, so
     * 1000 µs over 3 events shows [333 µs]; a count of zero skips it. A trailing space is always
     * appended.
     */
    public static void appendRate(long absoluteRate, int absoluteEventCount, StringBuilder buffer, RateInfo rateInfo) {
        TimeScale valueScale = (TimeScale)rateInfo.getScale();
        appendValue(buffer, absoluteRate, StatisticsUnit.TIME, valueScale);
        
        if (rateInfo.isRelative() && absoluteEventCount > 0) {
            buffer.append(" [");  
            appendValue(buffer, absoluteRate/absoluteEventCount, StatisticsUnit.TIME, valueScale);
            buffer.append(']');
        }
        
        buffer.append(' ');
    }
    
    /**
     * Uses StringBuilder's plain decimal form of value rather than formatNumber, followed by the
     * localized events abbreviation.
     */
    public static void appendEvents(StringBuilder buffer, long value) {
        buffer.append(value);
        buffer.append(' ');
        buffer.append(FrontendMessages.getMessage("events.abbreviation"));
    }
    
    /**
     * Appends a fixed English phrase that is not taken from the message bundles.
     */
    public static void appendEstimate(StringBuilder buffer) {
        buffer.append(" est. total");
    }
}
