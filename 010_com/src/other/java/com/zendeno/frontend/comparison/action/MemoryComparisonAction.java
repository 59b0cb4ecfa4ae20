/*
 * Configures the memory comparison action: localized texts from the memory.comparison keys, a
 * shared memory icon, and a MemoryComparisonDialog bound to the window and this action. The action
 * needs at least one snapshot in the list.
 */
package com.zendeno.frontend.comparison.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.dialog.ComparisonDialog;
import com.zendeno.frontend.comparison.dialog.memory.MemoryComparisonDialog;

public class MemoryComparisonAction extends ComparisonAction {

    /**
     * Static, so the icon is loaded once per class and is already set when the superclass
     * constructor calls currentSize.
     */
    private static final ActionIcon icon = DialogUtil.getIcon("memory.svg");

    public MemoryComparisonAction(ComparisonWindow context) {
        super(context);
    }

    @Override
    protected String getActionName() {
        return SnapshotMessages.getString("memory.comparison.action");
    }

    @Override
    protected String createToggleButtonBase() {
        return SnapshotMessages.getString("memory.comparison.description");
    }

    @Override
    protected String getToolbarLabel() {
        return SnapshotMessages.getString("memory.comparison.toolbar");
    }

    @Override
    public ActionIcon currentSize() {
        return icon;
    }

    @Override
    protected ComparisonDialog createComparisonDialog() {
        return new MemoryComparisonDialog(getContext(), this);
    }

    @Override
    protected int getRequiredSnapshots() {
        // With an empty list, 0 < 1, so the base action shows the not-enough-snapshots warning
        // instead of the dialog.
        return 1;
    }

}
