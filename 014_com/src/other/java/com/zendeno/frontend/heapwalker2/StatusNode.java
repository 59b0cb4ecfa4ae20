/*
 * Tree row that stands for no object, such as a cutoff or MoreNode row. By default it has no label
 * items and refresh does nothing; MoreNode overrides both.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.label.LabelItem;
import com.welneria.framework.gui.label.LabelSource;
import com.welneria.framework.gui.tree.LayoutNode;

import java.util.List;

public class StatusNode extends LayoutNode implements LabelSource {

    protected StatusNode() {
        // do nothing.
    }

    public StatusNode(String text) {
        super(text);
    }

    @Override
    public List<LabelItem> getLabelItems() {
        return null;
    }

    @Override
    public void refresh() {
        // do nothing.
    }
}
