/*
 * Defines a tab built from a ViewType and a factory that creates the view lazily. The base tab
 * receives the type's title, its view class and that factory.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.Lazy;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.framework.view.GraphContainer;
import com.zendeno.frontend.framework.view.TabContent;

/**
 * A tab that opens a view.
 */
public class ViewTab extends TabBase implements TabContent
{
    private ViewType viewType;
    
    public ViewTab(ViewType viewType, 
                   Lazy<? extends GraphContainer<FrontendContext>> viewFactory)
    {
        super(viewType.getTitle(), viewType.getViewClass(), viewFactory);
        this.viewType = viewType;
    }
    
    public ViewType getViewType()
    {
        return viewType;
    }

    /**
     * Returns the type's anchor instead of its title, so a type declared with a null anchor yields
     * null here.
     */
    @Override public String getTitle()
    {
        return viewType.getAnchor();
    }

}
