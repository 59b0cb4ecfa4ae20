/*
 * Menu item for a lazily created view. Its availability, icon and prefix icon are all read from
 * whatever view the LazyComponentHolder currently holds, so they follow the holder as its current
 * view changes.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.holder.ComponentHolder;
import com.welneria.framework.gui.holder.LazyComponentHolder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;

import javax.swing.Icon;

public class ViewItem extends ViewItemBase {

    public ViewItem(String s, Class<? extends ViewPanel<FrontendFrame>> clazz, LazyComponentHolder<? extends ViewPanel<FrontendFrame>> holder) {
        super(s, clazz, holder);
    }

    public LazyComponentHolder<? extends ViewPanel<FrontendFrame>> getHolder() {
        return (LazyComponentHolder<? extends ViewPanel<FrontendFrame>>) super.getComponentHolder();
    }

    @Override
    public boolean isAvailable() {
        return getCurrentView().isAvailable();
    }

    @Override
    public Icon getIcon(boolean selected) {
        return getCurrentView().getIcon(selected);
    }

    @Override
    public Icon getPrefixIcon() {
        return getCurrentView().getPrefixIcon();
    }

    /**
     * Looked up on every call rather than stored, so each getter sees the holder's present view.
     */
    private ViewPanel<FrontendFrame> getCurrentView() {
        return getHolder().getCurrent();
    }

    /**
     * Returns the typed lazy holder, so callers using the base type get the same object as
     * getHolder.
     */
    @Override
    public ComponentHolder getComponentHolder() {
        return getHolder();
    }
}
