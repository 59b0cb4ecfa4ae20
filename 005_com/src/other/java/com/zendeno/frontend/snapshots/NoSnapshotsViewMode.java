/*
 * A detail column for comparison frames that shows a disabled-snapshots icon and the text from the
 * "select snapshots" message key. It counts as applicable only while the comparison list holds at
 * least one comparison.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.sections.ViewLevel;

import javax.swing.Icon;

public class NoSnapshotsViewMode extends DetailColumn<ComparisonFrame> {

    private static final Icon NO_SNAPSHOTS_ICON = DialogUtil.loadIcon("snapshots_disabled_24.png");

    @Override
    public boolean isApplicable(BaseViewPanel<ComparisonFrame> baseViewPanel) {
        return baseViewPanel.getOwner().getComparisonList().getComparisons().size() > 0;
    }

    @Override
    public String getText(ComparisonFrame owner, ViewLevel level) {
        return SnapshotMessages.getString("view.disabled.select.snapshots.label");
    }

    @Override
    public Icon getIcon(ComparisonFrame owner) {
        return NO_SNAPSHOTS_ICON;
    }

    @Override
    public ToolbarAction createNode(ComparisonFrame owner) {
        return null;
    }

    @Override
    public DetailColumn<ComparisonFrame> copy() {
        try {
            // Copies by cloning, and returns null if cloning is refused.
            return (NoSnapshotsViewMode) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
