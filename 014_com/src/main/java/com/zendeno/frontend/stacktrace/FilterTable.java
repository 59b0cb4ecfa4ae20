/*
 * A view filter panel for a SessionFrame that submits filter lists to the session configuration
 * under the current key. It answers class matches from a ClassSelection built from the current
 * filter text and selection. That selection is cached on first use and kept until
 * invalidateMatcher clears it, so callers must invalidate after the text or selection changes, or
 * matches keeps applying the old criteria.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ViewFilterPanel;

import java.util.List;

public class FilterTable extends ViewFilterPanel<SessionFrame> implements
        ViewFilterPanel.ViewFilterMatcher {

    private boolean showAll;
    private ClassSelection filter;
    private boolean alwaysVisible;
    
    public FilterTable(SessionFrame frame, boolean showAll, boolean alwaysVisible) {
        super(frame);
        this.showAll = showAll;
        this.alwaysVisible = alwaysVisible;
    }

    @Override
    protected void applyFilter(String filterText) {
    }

    @Override
    protected boolean submitFilters(List<String> filters) {
        return getTarget().getSessionConf().getFilters().submit(getCurrentKey(), filters);
    }

    @Override
    protected boolean supportsClassFilter() {
        return false;
    }

    @Override
    protected String getHelpText() {
        return null;
    }
    
    @Override
    protected boolean isLocked() {
        // Locked exactly when the panel was constructed as always visible.
        return alwaysVisible;
    }

    @Override
    protected boolean isKeyOverridden() {
        // showAll forces the key override on, whatever the superclass reports.
        return super.isKeyOverridden() || showAll;
    }

    @Override
    public boolean matches(String className) {
        if (filter == null) {
            filter = new ClassSelection(getFilterText(), getSelection());
        }
        return filter.matches(className);
    }
    
    public void invalidateMatcher() {
        filter = null;
    }

}
