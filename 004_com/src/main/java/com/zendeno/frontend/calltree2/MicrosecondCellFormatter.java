/*
 * Formats numeric call tree cells for display and for list export. For display, the NA_MARKER
 * sentinel becomes "n/a", and numbers are truncated to long and formatted through ValueFormatter
 * with the configured StatisticsUnit and DisplayOptions; anything else goes to the base renderer.
 * For export, column names get the localized microseconds suffix, and cell values are written
 * unformatted.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.shared.settings.display.DisplayOptions;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.display.base.format.ListCellFormatter;
import com.zendeno.frontend.display.base.format.Messages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.util.List;

import javax.swing.SwingConstants;

public class MicrosecondCellFormatter extends TableUtils.TextCellRenderer implements ListCellFormatter
{
    /**
     * Matched by identity (==) only, so callers must pass this exact instance to get "n/a".
     */
    public static final Object NA_MARKER = new Object();
    private static final String NA_TEXT = "n/a";

    private StatisticsUnit valueFormat;
    /**
     * Stays null until setOptions is called, and is then passed to ValueFormatter as it is.
     */
    private DisplayOptions options;


    public MicrosecondCellFormatter(StatisticsUnit valueFormat)
    {
        super(SwingConstants.RIGHT, false, true);
        this.valueFormat = valueFormat;
    }


    public void setOptions(DisplayOptions options)
    {
        this.options = options;
    }


    @Override
    protected Object convertValue(Object value)
    {
        if (value == NA_MARKER)
        {
            return NA_TEXT;
        }
        if (value instanceof Number)
        {
            StringBuilder result = new StringBuilder();
            // longValue drops any fraction, so a Double of 2.9 is formatted as 2.
            ValueFormatter.appendValue(result, ((Number)value).longValue(), valueFormat, options);
            return result.toString();
        }
        return super.convertValue(value);
    }


    @Override
    public void addColumnName(List<String> result, String value)
    {
        result.add(value + Messages.getString("microseconds"));
    }


    @Override
    public void addCellValue(List<String> result, Object value)
    {
        if (value == NA_MARKER)
        {
            result.add(NA_TEXT);
        }
        else
        {
            // Export skips ValueFormatter, so 1500 is written as "1500", and a null value as
            // "null".
            result.add(String.valueOf(value));
        }
    }
}
