/*
 * Configures the probe comparison action: localized texts from the probe.comparison keys, a shared
 * probes icon, and a ProbeComparisonDialog bound to the window and this action. The action needs
 * at least two snapshots in the list.
 */
package com.zendeno.frontend.comparison.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.dialog.ComparisonDialog;
import com.zendeno.frontend.comparison.dialog.probe.ProbeComparisonDialog;

public class ProbeComparisonAction extends ComparisonAction {

    /**
     * Static, so the icon is loaded once per class and is already set when the superclass
     * constructor calls currentSize.
     */
    private static final ActionIcon icon = DialogUtil.getIcon("probes.svg");

    public ProbeComparisonAction(ComparisonWindow context) {
        super(context);
    }

    @Override
    protected String getActionName() {
        return SnapshotMessages.getString("probe.comparison.action");
    }

    @Override
    protected String createToggleButtonBase() {
        return SnapshotMessages.getString("probe.comparison.description");
    }

    @Override
    protected String getToolbarLabel() {
        return SnapshotMessages.getString("probe.comparison.toolbar");
    }

    @Override
    public ActionIcon currentSize() {
        return icon;
    }

    @Override
    protected ComparisonDialog createComparisonDialog() {
        return new ProbeComparisonDialog(getContext(), this);
    }

    @Override
    protected int getRequiredSnapshots() {
        // With only one snapshot in the list, 1 < 2, so the base action warns and the dialog does
        // not open.
        return 2;
    }

}
