/*
 * Base for the tree toolbar actions: each holds a TreeMapAware context and asks it for the
 * TreeNavigator on every getNavigator() call, so subclasses never keep their own navigator
 * reference.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.treeview.TreeNavigator;

public abstract class TreeAction extends ToolbarAction {
    /**
     * Leaves context null, so getNavigator() only works for subclasses built through the context
     * constructor.
     */
    protected TreeAction() {
        setEnabled(false);
    }

    private TreeMapAware context;

    protected TreeAction(TreeMapAware context) {
        this.context = context;
    }

    public TreeNavigator getNavigator() {
        return context.getModel();
    }

    protected static class ModelContext implements TreeMapAware {
        private TreeNavigator model;

        public ModelContext(TreeNavigator context) {
            model = context;
        }

        @Override
        public TreeNavigator getModel() {
            return model;
        }
    }
}
