/*
 * A detail column for comparison frames that applies to every view panel and supplies no text,
 * icon or toolbar node. ComparisonFrame keeps one instance as its shared default view.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.sections.ViewLevel;

import javax.swing.Icon;

public class DefaultViewMode extends DetailColumn<ComparisonFrame> {

    @Override
    public boolean isApplicable(BaseViewPanel<ComparisonFrame> baseViewPanel) {
        return true;
    }

    @Override
    public String getText(ComparisonFrame owner, ViewLevel level) {
        return null;
    }

    @Override
    public Icon getIcon(ComparisonFrame owner) {
        return null;
    }

    @Override
    public ToolbarAction createNode(ComparisonFrame owner) {
        return null;
    }

    @Override
    public DetailColumn<ComparisonFrame> copy() {
        // The class has no fields, so handing back the same instance serves as a copy.
        return this;
    }
}
