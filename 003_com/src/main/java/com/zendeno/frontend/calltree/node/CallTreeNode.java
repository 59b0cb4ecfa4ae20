/*
 * Defines an abstract grid column over trace entries that carries a tree context; automatic
 * initialization is turned off and the constructor calls initialize() itself once the context is
 * stored, so initialization code can reach getContext().
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.model.trace.TraceData;
import com.zendeno.frontend.calltree.view.model.TreeContext;
import com.zendeno.frontend.grid.ColumnDefinition;

public abstract class CallTreeNode extends ColumnDefinition<TraceData.Entry> {

    private TreeContext context;

    /**
     * Uses the one name as both identifier and localization key.
     */
    protected CallTreeNode(String name, TreeContext context) {
        this(name, name, context);
    }

    protected CallTreeNode(String identifier, String localizationKey, TreeContext context) {
        super(identifier, localizationKey);
        this.context = context;
        initialize();
    }

    @Override
    protected boolean isAutoInitialized() {
        return false;
    }

    protected TreeContext getContext() {
        return context;
    }

}
