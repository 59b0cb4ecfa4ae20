/*
 * Renders time values in table cells as durations in a chosen unit, optionally relative to the
 * session's time offset and followed by the absolute date in grey. As a ValueCollector it also
 * exports the same values as plain numbers, with the unit suffix added to the column title.
 * toTimeValue converts the raw cell value for both the display path and the export path.
 */
package com.zendeno.frontend.table.render;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.util.DateSupport;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.table.ValueCollector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DateFormats extends TableSupport.StyledCellRenderer implements ValueCollector
{
    /**
     * Shared by all instances. A fixed pattern is used only when the fixed-format flag and test
     * mode are both set; otherwise the platform's default date-time format is used.
     */
    public static DateFormat dateFormat;

    private SessionFrame app;
    private boolean sessionRelative;
    private boolean showZero;
    private boolean showOffset;
    private DurationFormatter.DurationUnit format;

    static
    {
        if (DateSupport.useFixedFormat() && FrontendApplication.isTestMode())
            dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
        else
            dateFormat = DateFormat.getDateTimeInstance();
    }

    /**
     * Adds relativeTime to the session start multiplied by 1000, and returns null when that start
     * is not positive.
     */
    public static String formatDate(long relativeTime, SessionFrame app)
    {
        long startMs = app.getTimeInfo().getStartTime() * 1000L;
        if (startMs <= 0)
            return null;
        else
            return dateFormat.format(new Date(startMs + relativeTime));
    }

    public DateFormats(SessionFrame app, boolean sessionRelative, boolean showZero, boolean showOffset, DurationFormatter.DurationUnit format)
    {
        super(4, false, true);
        
        this.app = app;
        this.sessionRelative = sessionRelative;
        this.showZero = showZero;
        this.showOffset = showOffset;
        this.format = format;

        setStyled(true);
    }

    @Override
    public void addString(List<String> list, String title)
    {
        list.add(title + " [" + format.getSuffix() + "]");
    }

    @Override
    public void addValue(List<String> list, Object value)
    {
        // Positive values are divided by the unit factor with integer truncation, zero becomes "0"
        // only when showZero is set, and everything else, negatives included, becomes an empty
        // string.
        long localTimeMs = toTimeValue(value);
        if (localTimeMs > 0)
            list.add(String.valueOf(localTimeMs / format.getFactor()));
        else if (localTimeMs == 0 && showZero)
            list.add("0");
        else
            list.add("");
    }

    @Override
    protected Object formatValue(Object value)
    {
        if (value != null)
        {
            long localTimeMs = toTimeValue(value);

            // Negative values are shown as 0
            if (showZero && localTimeMs < 0)
                localTimeMs = 0;

            // Both the duration and the date text are escaped, so their characters are not read as
            // styled-label markup.
            StringBuilder sb = new StringBuilder(StyledLabelUtil.escape(DurationFormatter.formatDuration(localTimeMs, showZero, format)));
            // The date is appended only to session-relative cells with showOffset, and only for
            // positive values unless showZero is set; it is given localTimeMs / 1000 and wrapped
            // in markup with the colour (128,128,128).
            if (sessionRelative && showOffset && (showZero || localTimeMs > 0))
            {
                sb.append(" {[").append(StyledLabelUtil.escape(formatDate(localTimeMs / 1000, app))).append("]:f:(128,128,128)}");
            }
            return sb.toString();
        }
        else
            return null;
    }

    private long toTimeValue(Object value)
    {
        // Integers are multiplied by 10000 and Longs are used as they are; any other type fails
        // the cast. Session-relative values then subtract the time offset: Integer 3 with an
        // offset of 5000 gives 25000.
        long localTimeMs = value instanceof Integer ? (Integer) value * 10000L : (Long) value;
        if (sessionRelative)
            localTimeMs -= app.getTimeInfo().getTimeOffset();
        return localTimeMs;
    }
}
