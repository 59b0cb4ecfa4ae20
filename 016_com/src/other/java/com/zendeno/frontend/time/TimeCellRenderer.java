/*
 * Renders time values as text in table cells and in CSV export, in a chosen unit, optionally
 * followed by the matching local clock time in grey. Raw values go through toMillis, which scales
 * Integer values and optionally subtracts the session's start offset. Local times are computed
 * from the session's start time. The shared static date format is chosen once, when the class
 * loads.
 */
package com.zendeno.frontend.time;

import com.welneria.framework.gui.StyledCellRenderers;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.base.view.TimeFormatter;
import com.zendeno.frontend.base.view.export.CsvColumn;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeCellRenderer extends StyledCellRenderers.Renderer implements CsvColumn {
    public static DateFormat format;

    private final MainFrame session;
    private final boolean adjustForOffset;
    private final boolean showZero;
    private final boolean showLocalTime;
    private final boolean showRelative;
    private final TimeFormatter.Unit timeUnit;

    static {
        // Demo mode uses a fixed pattern; otherwise the locale's default date-time format is used.
        if (FrontendApplication.isDemoMode()) {
            format = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
        } else {
            format = DateFormat.getDateTimeInstance();
        }
    }

    /**
     * Adds the argument to the session start in milliseconds and formats the sum. Returns null
     * when the session has no positive start time.
     */
    public static String formatLocalTime(long displayedMillis, MainFrame session) {
        Long l = getSessionStartMillis(session);
        if (l == null) {
            return null;
        }
        return format.format(new Date(l + displayedMillis));
    }


    /**
     * Start seconds times 1000; zero or negative yields null. In demo mode a start on 10 March of
     * any year becomes 10 February of the current year, and a January start becomes December of
     * the current year.
     */
    private static Long getSessionStartMillis(MainFrame session) {
        long l = session.getSessionTimes().getStartTimeSeconds() * 1000L;
        if (l <= 0) {
            return null;
        }
        if (FrontendApplication.isDemoMode()) {
            // move the start date into the current year, one month back
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(l);
            cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
            } else {
                cal.add(Calendar.MONTH, -1);
            }
            l = cal.getTimeInMillis();
        }
        return l;
    }


    public TimeCellRenderer(MainFrame session, boolean adjustForOffset, boolean showZero,
                            boolean showLocalTime, boolean showRelative, TimeFormatter.Unit timeUnit) {
        super(2, false, true);
        this.session = session;
        this.adjustForOffset = adjustForOffset;
        this.showZero = showZero;
        this.showLocalTime = showLocalTime;
        this.showRelative = showRelative;
        this.timeUnit = timeUnit;
        setStyledText(true);
    }

    @Override
    public void addTextValue(List<String> textValues, String csvName) {
        textValues.add(csvName + " (" + timeUnit.getLabel() + ')');
    }

    @Override
    public void addTimeValue(List<String> textValues, Object timeValue) {
        // Positive values, or any value when relative display is on, are written as whole units;
        // integer division drops the rest, so 2500 with a divisor of 1000 gives 2. Zero gives "0"
        // only with showZero, and every other case gives an empty cell.
        long val = toMillis(timeValue);

        if (val > 0 || showRelative) {
            textValues.add(String.valueOf(val / timeUnit.getDivisor()));
        } else {
            if (val == 0 && showZero) {
                textValues.add("0");
            } else {
                textValues.add("");
            }
        }
    }

    @Override
    protected Object toDisplayString(Object object) {
        if (object != null) {
            long value = toMillis(object);
            // In relative mode a negative value shows only the local clock time.
            if (value < 0 && showRelative) {
                return formatLocalTime(value / 1000, session);
            }

            if (showZero && value < 0) {
                value = 0;
            }

            StringBuilder sb = new StringBuilder(StyledLabelUtil.escape(TimeFormatter.format(value, showZero, timeUnit)));

            // The grey local time is added only when offsets are adjusted and local time is
            // requested, and only when the value is positive or zeros are shown.
            if ((adjustForOffset && showLocalTime) && (showZero || value > 0)) {
                sb.append(" {[");
                sb.append(StyledLabelUtil.escape(formatLocalTime(value / 1000, session)));
                sb.append("]:f:(128,128,128)}"); // grey
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * Accepts only Integer or Long, since anything else fails the Long cast. An Integer is
     * multiplied by 10000, so 3 becomes 30000, before the optional start-offset subtraction.
     */
    private long toMillis(Object object) {
        long value;
        if (object instanceof Integer) {
            value = ((Integer) object) * 10000L;
        } else {
            value = (Long) object;
        }
        if (adjustForOffset) {
            value -= session.getSessionTimes().getStartOffset();
        }
        return value;
    }
}
