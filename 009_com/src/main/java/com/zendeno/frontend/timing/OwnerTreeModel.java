/*
 * Table panel bound to the MethodTableBase it was built with: getSelectedItem casts the superclass
 * controller back to that type, and rows, naming scope, controller and parent view all come from
 * it. getItems hands this panel to buildRows, which calls back into refreshItems, and the same
 * settings object also serves as the display options.
 */
package com.zendeno.frontend.timing;

import com.zendeno.config.view.DisplayOptions;
import com.zendeno.config.view.AbstractSignatureSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.comparison.view.ViewController;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.util.List;

public abstract class OwnerTreeModel extends TimingTablePanel {
    public OwnerTreeModel(MethodTableBase view) {
        super(view);
    }

    public MethodTableBase getSelectedItem() {
        return (MethodTableBase) super.getController();
    }

    @Override
    protected AggregationLevel getScope() {
        return this.getSelectedItem().getNameFormat();
    }

    abstract public AbstractSignatureSettings refreshItems();

    /**
     * Returns null by default; TimingTableBase passes label text through this.
     */
    public String formatText(String text) {
        return null;
    }

    @Override
    protected List<? extends TimingRow> getItems() {
        return this.getSelectedItem().buildRows(this);
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.refreshItems();
    }

    @Override
    public ViewController getController() {
        return this.getSelectedItem();
    }

    @Override
    public ViewPanel getParentView() {
        return this.getSelectedItem();
    }
}
