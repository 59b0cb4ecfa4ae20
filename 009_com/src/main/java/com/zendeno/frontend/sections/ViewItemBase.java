/*
 * Item that binds a title and a view class to a component holder. Whenever the holder creates a
 * view, it checks the view's class, refreshes the item and passes the view to viewHandler.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.holder.ComponentHolder;
import com.welneria.framework.gui.holder.HolderItem;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;

public class ViewItemBase extends HolderItem<ViewPanel<FrontendFrame>> {

    public ViewItemBase(String title, Class<? extends ViewPanel<FrontendFrame>> clazz, ComponentHolder<? extends ViewPanel<FrontendFrame>> holder) {
        super(title, clazz, holder);

        // the holder may only create instances of the declared view class
        holder.addCreationListener(-100, view -> {
            // This is an exact class comparison, so an instance of a subclass of clazz is rejected
            // as well.
            if (view.getClass() != clazz) {
                throw new RuntimeException("Expected view class " + clazz.getName() + ", got " + view.getClass().getName());
            }
            ViewItemBase.this.refresh();
            viewHandler.handle(view);
        });
    }
}
