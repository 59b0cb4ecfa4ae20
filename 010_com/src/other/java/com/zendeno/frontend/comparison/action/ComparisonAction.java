/*
 * Base for toolbar actions that open a comparison dialog. Each subclass supplies the name,
 * tooltip, toolbar label, icon, dialog factory and the minimum number of snapshots. The
 * constructor reads the first four of these from the subclass. When triggered, the action counts
 * the snapshots in the window's list and either shows a warning or shows the dialog. The dialog is
 * created on first use and reused until showComparison replaces it.
 */
package com.zendeno.frontend.comparison.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.dialog.ComparisonDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class ComparisonAction extends ToolbarAction {
    
    protected abstract String getActionName();
    
    protected abstract String createToggleButtonBase();
    
    protected abstract String getToolbarLabel();

    public abstract ActionIcon currentSize();
    
    private ComparisonDialog comparisonDialog;
    
    protected abstract ComparisonDialog createComparisonDialog();
    
    protected abstract int getRequiredSnapshots();
    
    private ComparisonWindow context;

    /**
     * These abstract getters run inside the superclass constructor, before any subclass instance
     * fields are set. Implementations must therefore return constants or static values, as the
     * shown subclasses do.
     */
    protected ComparisonAction(ComparisonWindow context) {
        this.context = context;
        setActionName(getActionName());
        currentSize().applyTo(this);
        putValue(SHORT_DESCRIPTION, createToggleButtonBase());
        setToolbarText(getToolbarLabel());
    }
    
    /**
     * Creates the dialog on first use and returns that same instance on later calls.
     */
    public ComparisonDialog getComparison() {
        if( comparisonDialog == null ) {
            comparisonDialog = createComparisonDialog();
        }
        return comparisonDialog;
    }
    
    /**
     * Builds a fresh dialog on every call, replacing the cached one, then starts the comparison on
     * it.
     */
    public void showComparison() {
        comparisonDialog = createComparisonDialog();
        comparisonDialog.startComparison();
    }
    
    protected ComparisonWindow getContext() {
        return context;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        int numberOfSnapshots = context.getSnapshotsPanel().getSnapshotList().getSnapshotCount();
        int requiredSnapshots = getRequiredSnapshots();
        // For example, with 1 snapshot in the list and a requirement of 2, the warning (which
        // includes the required count) is shown and no dialog opens.
        if( numberOfSnapshots < requiredSnapshots ) {
            DialogUtil.showMessage(context.getFrame(),
                    SnapshotMessages.getString("not.enough.snapshots.alert"),
                    SnapshotMessages.getString("not.enough.snapshots.message", requiredSnapshots),
                    JOptionPane.WARNING_MESSAGE);
        } else {
            getComparison().showDialog((Window)context.getFrame());
        }
    }
    
}
