/*
 * Provides a class filter panel on BaseCpuView that keeps its current ViewFilter in a field and
 * answers class-name matches from the session's class filter settings, keyed by the session key.
 */
package com.zendeno.frontend.allocation.table;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.BaseCpuView;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

public class ClassFilterPanel extends BaseCpuView
{
    /**
     * Starts as ViewFilter.EMPTY until setFilter replaces it.
     */
    private ViewFilter filter = ViewFilter.EMPTY;

    public ClassFilterPanel(DescriptionContext owner)
    {
        super((FrontendContext) owner.getContext());
        setFilter(defaultFilter);

        setBackground(SwingUtils.getControlBackgroundColor());
    }

    @Override
    protected void setFilter(ViewFilter filter)
    {
        this.filter = filter;
    }

    @Override
    public ViewFilter getFilter()
    {
        return filter;
    }

    @Override
    protected boolean matchesClassNames(List<String> classNames)
    {
        SessionConfig2 sessionConf = getFrontendContext().getSessionConf();
        // Without a session configuration nothing matches, so the method returns false rather than
        // consulting any settings.
        if (sessionConf != null)
        {
            return sessionConf.getClassFilterSettings().matches(getSessionKey(), classNames);
        }
        return false;
    }
}
