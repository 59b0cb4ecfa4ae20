package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.nodes.ItemNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;

/**
 * Tab node that checks the class of the view created by its holder
 * and hands the view over when it is created.
 */
public class ViewTab extends ItemNode<ViewPanel<FrontendContext>> {

    public ViewTab(String title, final Class<? extends ViewPanel<FrontendContext>> clazz, LazyHolder<? extends ViewPanel<FrontendContext>> holder) {
        super(title, clazz, holder);
        // Runs at priority -100 when the view is created. The class must match exactly; subclasses
        // are rejected. getComponent builds the container before the view is set.
        holder.onCreated(-100, view -> {
        	if (view.getClass() != clazz) {
        		throw new RuntimeException("Expected view class " + clazz.getName() + ", got " + view.getClass().getName());
        	}
            getComponent();
            container.setView(view);
        });
    }
}
