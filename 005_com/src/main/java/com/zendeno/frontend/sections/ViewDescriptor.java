/*
 * Dock tab for one view type. The tab's title and view class come from the ViewType. Its
 * TextProvider text is the type's settings name, which is null for several types.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.AbstractView;
import com.zendeno.frontend.d.display.TextProvider;

public class ViewDescriptor extends ViewTab
        implements TextProvider
{
    private ViewType type;

    public ViewDescriptor(ViewType type,
            LazyHolder<? extends AbstractView<FrontendContext>> viewHolder)
    {
        super(type.getDisplayName(), type.getViewClass(), viewHolder);
        this.type = type;
    }

    public ViewType getType()
    {
        return type;
    }

    @Override
    public String getText()
    {
        return type.getSettingsName();
    }
}
