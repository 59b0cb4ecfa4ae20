/*
 * Package filter panel for a FrontendFrame. It adds a Show Global Filters item, driven by the
 * frame's reset action, to the reset split button. A package filter becomes the session's view
 * filter and view listeners are notified; name filters are stored in the session's extra settings.
 */
package com.zendeno.frontend.ui;

import com.jidesoft.swing.JideSplitButton;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.PackageFilterPanel;
import com.zendeno.frontend.export.TokenFilter;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class GlobalFilterPanel extends PackageFilterPanel
{
    private JMenuItem showGlobalFiltersItem;

    public GlobalFilterPanel(FrontendFrame frame, JComponent focusTarget,
            boolean useGlobalFilters)
    {
        super(frame, focusTarget);
        // Depends on the superclass constructor having already created showGlobalFiltersItem
        // through the createComponents override.
        setGlobalFiltersVisible(useGlobalFilters);
    }

    public void setGlobalFiltersVisible(boolean visible)
    {
        showGlobalFiltersItem.setVisible(visible);
    }

    protected void createComponents()
    {
        super.createComponents();

        FrontendFrame frame = (FrontendFrame)getProfiledJvm();
        // Reuses the frame's reset action for its behaviour, but replaces its text and clears its
        // tooltip and icon.
        showGlobalFiltersItem = new JMenuItem(frame.getResetAction());
        showGlobalFiltersItem.setText("Show Global Filters");
        showGlobalFiltersItem.setToolTipText(null);
        showGlobalFiltersItem.setIcon(null);
    }

    protected void applyPackageFilter(TokenFilter tokenFilter)
    {
        FrontendFrame frame = (FrontendFrame)getProfiledJvm();
        // The filter is set before the listeners are notified, so they see the new one.
        frame.getSessionControl().setViewFilter(tokenFilter);
        frame.notifyViewListeners();
    }

    protected boolean applyFilters(List filters)
    {
        return ((FrontendFrame)getProfiledJvm()).getSession2().getExtraSettings().
                updateFilters(getCurrentKey(), filters);
    }

    protected void addResetItems(JideSplitButton button)
    {
        super.addResetItems(button);
        button.add(showGlobalFiltersItem);
    }
}
