/*
 * Filter panel whose entered filters are stored in the session's extra settings under
 * getCurrentKey(). It supplies its own hint text and runs nothing extra after a filter is applied.
 */
package com.zendeno.frontend.ui;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ViewFilterPanel;

import java.util.List;

import javax.swing.JComponent;

public class FilterDialog extends ViewFilterPanel
{
    public FilterDialog(FrontendFrame frame, JComponent focusTarget)
    {
        super(frame, focusTarget);
    }

    protected String getHintText()
    {
        return "<html>Enter filters separated by commas. You can use the wildcards " +
                "* and ?.<br>If you do not use wildcards, a leading * and a " +
                "trailing * will be appended automatically.";
    }

    /**
     * Empty, so applying a filter here triggers nothing further.
     */
    protected void onFilterApplied(String filterText)
    {
    }

    /**
     * Returns whatever updateFilters reports for the current key.
     */
    protected boolean applyFilters(List filters)
    {
        return ((FrontendFrame)getProfiledJvm()).getSession2().getExtraSettings().
                updateFilters(getCurrentKey(), filters);
    }
}
