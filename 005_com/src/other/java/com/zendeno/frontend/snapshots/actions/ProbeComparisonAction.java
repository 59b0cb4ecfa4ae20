/*
 * Toolbar action for probe comparisons. It uses the probe.comparison message keys and three static
 * icons, opens a ProbeComparisonWizard, and requires at least two snapshots in the list before the
 * wizard is shown.
 */
package com.zendeno.frontend.snapshots.actions;

import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.probe.ProbeComparisonWizard;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class ProbeComparisonAction extends AbstractCompareAction {

    /**
     * Icons are static, so they exist before the base constructor calls getSmallIcon and
     * getLargeIcon.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("new_probe_comparison_16.png");

    private static final Icon largeIcon = DialogUtil.loadIcon("new_probe_comparison_24.png");

    private static final Icon icon = DialogUtil.loadIcon("probes_16.png");

    public ProbeComparisonAction(ComparisonFrame owner) {
        super(owner);
    }

    @Override
    protected String newToggleButton() {
        return SnapshotMessages.getString("probe.comparison.action");
    }

    @Override
    protected String getDescription() {
        return SnapshotMessages.getString("probe.comparison.description");
    }

    @Override
    protected String getIconSize() {
        return SnapshotMessages.getString("probe.comparison.toolbar");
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
        return new ProbeComparisonWizard(getOwner(), this);
    }

    @Override
    protected int getRequiredSnapshotCount() {
        // At least two snapshots are needed, so a single listed snapshot triggers the not-enough
        // alert with 2 in its message.
        return 2;
    }
}
