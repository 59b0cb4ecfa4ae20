/*
 * Call tree node that carries one boolean flag on top of the entry, settings and time unit its
 * base class takes. The flag is appended to the extras text. It is also passed, together with the
 * current expansion state, to a new FlaggedTreeModel, which serves as both the stats model and the
 * detail view.
 */
package com.zendeno.frontend.probecalltree;

import com.zendeno.core.settings.ViewSettings;
import com.zendeno.frontend.widgets.DetailView;
import com.zendeno.frontend.calltree2.AbstractStatsPanel;
import com.zendeno.frontend.views.common.calltree.CallTreeEntry;
import com.zendeno.frontend.treeview2.TreeNodeModel;
import com.zendeno.view.config.option.TimeUnit2;

public class FlaggedTreeNode extends TreeNodeModel {
    private boolean flag;

    public FlaggedTreeNode(CallTreeEntry node, ViewSettings settings, TimeUnit2 timeUnit, boolean flag) {
        super(node, settings, timeUnit);
        this.flag = flag;
    }

    @Override
    protected void appendExtras(StringBuilder builder) {
        super.appendExtras(builder);
        // Appended after the base extras, so the flag's text ("true" or "false") comes last in the
        // builder.
        builder.append(flag);
    }

    @Override
    public AbstractStatsPanel createModel() {
        // A new model is built on every call, capturing isExpanded() as it is at that moment.
        return new FlaggedTreeModel(isExpanded(), flag);
    }

    @Override
    public DetailView createDetailView() {
        return createModel();
    }
}
