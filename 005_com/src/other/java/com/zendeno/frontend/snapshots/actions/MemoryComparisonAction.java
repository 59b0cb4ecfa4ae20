/*
 * Toolbar action for memory comparisons. It takes its label, tooltip and toolbar text from the
 * memory.comparison message keys, carries three static icons, opens a MemoryComparisonWizard, and
 * needs at least one listed snapshot.
 */
package com.zendeno.frontend.snapshots.actions;

import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.memory.MemoryComparisonWizard;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class MemoryComparisonAction extends AbstractCompareAction {

    /**
     * Static icons are loaded once for the class and are ready before the base constructor stores
     * the small and large ones.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("new_memory_comparison_16.png");

    private static final Icon largeIcon = DialogUtil.loadIcon("new_memory_comparison_24.png");

    private static final Icon icon = DialogUtil.loadIcon("memory_16.png");

    public MemoryComparisonAction(ComparisonFrame owner) {
        super(owner);
    }

    @Override
    protected String newToggleButton() {
        return SnapshotMessages.getString("memory.comparison.action");
    }

    @Override
    protected String getDescription() {
        return SnapshotMessages.getString("memory.comparison.description");
    }

    @Override
    protected String getIconSize() {
        return SnapshotMessages.getString("memory.comparison.toolbar");
    }

    @Override
    public Icon getSmallIcon() {
        return smallIcon;
    }

    @Override
    public Icon getLargeIcon() {
        return largeIcon;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    protected ComparisonWizard createView() {
        return new MemoryComparisonWizard(getOwner(), this);
    }

    @Override
    protected int getRequiredSnapshotCount() {
        // A single snapshot is enough, so the alert appears only when the list is empty.
        return 1;
    }

}
