/*
 * Toolbar action for telemetry comparisons. It uses the telemetry.comparison message keys and
 * three static icons, opens a TelemetryComparisonWizard from the snapshots wizard package, and
 * requires at least two listed snapshots.
 */
package com.zendeno.frontend.snapshots.actions;

import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.snapshots.wizard.telemetry.TelemetryComparisonWizard;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class TelemetryComparisonAction extends AbstractCompareAction {

    /**
     * Static icons are loaded once for the class and are ready when the base constructor reads the
     * small and large ones.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("new_telemetry_comparison_16.png");

    private static final Icon largeIcon = DialogUtil.loadIcon("new_telemetry_comparison_24.png");

    private static final Icon icon = DialogUtil.loadIcon("telemetry_16.png");

    public TelemetryComparisonAction(ComparisonFrame owner) {
        super(owner);
    }

    @Override
    protected String newToggleButton() {
        return SnapshotMessages.getString("telemetry.comparison.action");
    }

    @Override
    protected String getDescription() {
        return SnapshotMessages.getString("telemetry.comparison.description");
    }

    @Override
    protected String getIconSize() {
        return SnapshotMessages.getString("telemetry.comparison.toolbar");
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
        return new TelemetryComparisonWizard(getOwner(), this);
    }

    @Override
    protected int getRequiredSnapshotCount() {
        // Two snapshots minimum; with one listed, the action shows the alert instead of the
        // wizard.
        return 2;
    }

}
