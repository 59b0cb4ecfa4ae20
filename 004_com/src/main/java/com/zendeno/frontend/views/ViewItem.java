/*
 * Pairs a ViewType with a lazily supplied display item: the type's title and view class go to the
 * superclass, but getTitle reports the type's page name.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.Lazy;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayEntry;
import com.zendeno.frontend.display.base.DisplayItem;

public class ViewItem extends ContentElement implements DisplayEntry
{
    private ViewType type;

    public ViewItem(ViewType aType, Lazy<? extends DisplayItem<MainWindow>> aSupplier)
    {
        super(aType.getTitle(), aType.getViewClass(), aSupplier);
        type = aType;
    }

    public ViewType getType()
    {
        return type;
    }

    /**
     * For types built with a null page name, such as THREAD_DUMPS, this returns null.
     */
    @Override
    public String getTitle()
    {
        return type.getPageName();
    }
}
