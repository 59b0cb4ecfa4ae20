/*
 * Base for the input panels of heap filters. Subclasses build and lay out their components, check
 * the input, and turn it into a FilterResult for a given index and reference path. The
 * FilterContext is kept for subclasses and for applying the filter on Enter.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.heap.ReferenceStep;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.valueeditor.ValueException;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel
{
    private FilterContext filterContext;

    protected FilterPanel(FilterContext filterContext, boolean initializeNow)
    {
        this.filterContext = filterContext;

        // Subclasses that need their own fields set before building components pass false and call
        // initialize themselves after assigning them.
        if (initializeNow)
            initialize();
    }

    public void updateState(SessionController ctr)
    {
    }

    protected void initialize()
    {
        // Layout adds the components that createComponents made, and afterLayout runs once all of
        // them are placed.
        createComponents();
        layoutComponents();
        afterLayout();
    }

    protected void createComponents()
    {
    }

    protected void layoutComponents()
    {
    }

    protected void afterLayout()
    {
    }

    public abstract void validateInput() throws ValueException;

    public abstract void requestInitialFocus();

    public abstract FilterResult buildFilter(int index, List<ReferenceStep> path);

    protected FilterContext getContext()
    {
        return filterContext;
    }

    protected void addSearchHandler(JComponent field)
    {
        // Enter (key code 10) applies the filter
        KeyBindings.registerKeyAction(0, field, field, e -> { filterContext.applyFilter(); }, 10, 0);
    }

    public boolean isResettable()
    {
        return true;
    }

    public void reset()
    {
    }
}
