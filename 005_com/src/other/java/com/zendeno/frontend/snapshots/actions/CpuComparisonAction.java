/*
 * Toolbar action for CPU comparisons. It supplies the cpu.comparison message keys and three icons,
 * opens a CpuComparisonWizard through the base class, and needs at least one snapshot in the list.
 */
package com.zendeno.frontend.snapshots.actions;

import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.cpu.CpuComparisonWizard;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class CpuComparisonAction extends AbstractCompareAction {

    /**
     * Loaded once per class and shared by every instance, so the icons already exist when the
     * superclass constructor asks for them.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("new_cpu_comparison_16.png");

    private static final Icon largeIcon = DialogUtil.loadIcon("new_cpu_comparison_24.png");

    private static final Icon icon = DialogUtil.loadIcon("cpu_16.png");

    public CpuComparisonAction(ComparisonFrame owner) {
        super(owner);
    }

    @Override
    protected String newToggleButton() {
        return SnapshotMessages.getString("cpu.comparison.action");
    }

    @Override
    protected String getDescription() {
        return SnapshotMessages.getString("cpu.comparison.description");
    }

    @Override
    protected String getIconSize() {
        return SnapshotMessages.getString("cpu.comparison.toolbar");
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
        return new CpuComparisonWizard(getOwner(), this);
    }

    @Override
    protected int getRequiredSnapshotCount() {
        // One snapshot is enough, so the not-enough alert appears only when the list is empty.
        return 1;
    }
}
