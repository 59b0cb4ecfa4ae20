/*
 * Formats time values for table cells as styled duration text, and for text export as plain
 * numbers. toMillis scales Integer values by 10000, reads other values as Long, and subtracts the
 * session time offset when useOffset is set. Negative values can instead be shown as a date, and
 * offset times can get a grey date suffix; both come from formatTime, which adds its offset to the
 * session start.
 */
package com.zendeno.frontend.timeline.renderers;

import com.welneria.framework.gui.CellRenderers;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.b.grid.TextAppender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeRenderer extends CellRenderers.LabelCellRenderer implements TextAppender {
    public static DateFormat dateFormat;

    static {
        // Test mode uses a fixed pattern instead of the default date-time style.
        if (FrontendApplication.isTestMode()) {
            dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
        }
        else {
            dateFormat = DateFormat.getDateTimeInstance();
        }
    }

    public static String formatTime(long offset, FrontendContext context) {
        // Returns null when the session start is unknown; otherwise it adds offset to the session
        // start before formatting.
        Long date = getEpochMillis(context);
        if (date == null)
            return null;

        return dateFormat.format(new Date(date + offset));
    }

    private static Long getEpochMillis(FrontendContext context) {
        long now = context.getTimeInfo().getStartTimeSeconds() * 1000L;
        // A start of zero or less means no start time is known.
        if (now <= 0)
            return null;
        return ValueFormatter.toPreviousPeriod(now);
    }

    private final FrontendContext context;
    private final boolean useOffset;
    private final boolean showZero;
    private final boolean showDate;
    private final boolean showNegativeAsDate;
    private final DurationFormat.Resolution unit;

    public TimeRenderer(FrontendContext context, boolean useOffset, boolean showZero, boolean showDate, boolean showNegativeAsDate, DurationFormat.Resolution unit) {
        super(2, false, true);
        this.context = context;
        this.useOffset = useOffset;
        this.showZero = showZero;
        this.showDate = showDate;
        this.showNegativeAsDate = showNegativeAsDate;
        this.unit = unit;
        setStyledText(true);
    }

    @Override
    public void appendTitle(List<String> titles, String prefix) {
        // Builds the column title as the prefix followed by the unit label in parentheses.
        titles.add(prefix + " (" + unit.getLabel() + ")");
    }

    @Override
    public void appendValue(List<String> formatted, Object value) {
        long time = toMillis(value);
        // Positive values are divided by the unit's divisor using integer division, and so are
        // negative ones when showNegativeAsDate is set. Zero prints as 0 only when showZero is
        // set, and every other value prints as an empty string.
        if (time > 0 || showNegativeAsDate) {
            formatted.add(String.valueOf(time / unit.getDivisor()));
        }
        else if (time == 0 && showZero) {
            formatted.add("0");
        }
        else {
            formatted.add("");
        }
    }

    @Override
    protected Object convertValue(Object value) {
        if (value != null) {
            long time = toMillis(value);

            // Negative times become a date when that option is set, using time / 1000 as the
            // offset added to the session start.
            if (time < 0 && showNegativeAsDate) {
                return formatTime(time / 1000, context);
            }
            else {
                // With showZero set, negative values are clamped to 0, so the duration reads zero.
                if (showZero && time < 0) {
                    time = 0;
                }

                StringBuilder rc = new StringBuilder(StyledLabelUtil.escape(DurationFormat.formatDuration(time, showZero, unit)));
                // The date suffix uses the label's styled-text markup and appears only for offset
                // times that are positive, or zero with showZero set.
                if (useOffset && showDate && (showZero || time > 0)) {
                    rc.append(" {[");
                    rc.append(StyledLabelUtil.escape(formatTime(time / 1000, context)));
                    rc.append("]:f:(128,128,128)}");
                }

                return rc.toString();
            }
        }
        else {
            return null;
        }
    }

    private long toMillis(Object value) {
        long time;
        if (value instanceof Integer) {
            // Integer values are scaled by 10000, so 3 becomes 30000; any other non-null value
            // must be a Long, or the cast fails.
            time = ((Integer)value) * 10000L;
        }
        else {
            time = (Long)value;
        }
        if (useOffset) {
            time -= context.getTimeInfo().getTimeOffset();
        }
        return time;
    }
}
