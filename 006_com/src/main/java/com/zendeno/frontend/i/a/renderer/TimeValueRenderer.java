/*
 * Formats Long or Integer cell values as duration text for a right-aligned styled renderer. In
 * relative mode the session start offset is subtracted first. When showTime is also set, a gray
 * absolute timestamp built by formatAbsoluteTime may follow the duration.
 */
package com.zendeno.frontend.i.a.renderer;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import java.sql.Date;
import java.text.DateFormat;

import javax.swing.JLabel;

/**
 * A cell renderer that shows time values as durations, optionally followed by the absolute time in gray.
 */
public class TimeValueRenderer extends StyledCellRenderer
{
    public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();

    private FrontendFrame profile;

    private boolean relative;

    private boolean percentMode;

    private boolean showTime;

    private TimePrecision unitType;

    /**
     * Converts the session start from seconds to milliseconds and adds time to it; for example, a
     * start of 100 s and a time of 2500 give Date(102500). Returns null when the start time is not
     * positive.
     */
    public static String formatAbsoluteTime(long time, FrontendFrame target)
    {
        long startTime = target.getSessionControl().getStartTimeSeconds() * 1000L;
        if (startTime <= 0) {
            return null;
        }
        return DATE_FORMAT.format(new Date(startTime + time));
    }

    public TimeValueRenderer(FrontendFrame profile, boolean relative, boolean percentMode, boolean showTime, TimePrecision timeType)
    {
        super(JLabel.RIGHT, false, true);
        this.profile = profile;
        this.relative = relative;
        this.percentMode = percentMode;
        this.showTime = showTime;
        this.unitType = timeType;
        setStyledText(true);
    }

    @Override
    protected Object transformValue(Object value)
    {
        if (value != null) {
            long nanos;
            // Integer values are scaled by 10000 into the long unit; any other non-null value must
            // be a Long.
            if (value instanceof Integer) {
                nanos = ((Integer) value).intValue() * 10000L;
            }
            else {
                nanos = (Long) value;
            }
            // This is taken before the offset is subtracted, so outside percent mode only a raw
            // zero suppresses the timestamp.
            boolean zero = (nanos == 0);
            if (relative) {
                nanos -= profile.getSessionControl().getStartOffset();
            }
            StringBuilder buffer = new StringBuilder(StyledLabelUtil.escape(
                    DurationFormatter.formatDuration(nanos, percentMode, unitType)));
            if (relative && showTime && (percentMode || !zero)) {
                buffer.append(" {[");
                // Both texts are escaped before being placed inside the style markup, which
                // colours the timestamp gray.
                buffer.append(StyledLabelUtil.escape(formatAbsoluteTime(nanos / 1000, profile)));
                buffer.append("]:f:(128,128,128)}");
            }
            value = buffer.toString();
        }
        return value;
    }
}
