/*
 * Abstract tree model whose root is created by the subclass during construction, with size as
 * default unit and cumulative values.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.calltree.payload.ProfilerTreeModel;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

public abstract class InstanceTreeModel extends ProfilerTreeModel<Frontend> {
    public InstanceTreeModel(ObjectSetController controller) {
        super(controller);
        // Called from the constructor, so a subclass's createRootNode runs before that subclass's
        // own fields are initialized and must not rely on them.
        setRoot(createRootNode());
    }

    protected abstract InstanceNode createRootNode();

    @Override
    public StatisticsUnit getDefaultUnit() {
        return StatisticsUnit.SIZE;
    }

    @Override
    public boolean isCumulative() {
        return true;
    }
}
