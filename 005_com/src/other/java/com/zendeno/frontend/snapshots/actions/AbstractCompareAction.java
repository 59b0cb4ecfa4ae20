/*
 * Base for toolbar actions that open a comparison wizard over the owner frame. The constructor
 * reads the name, icons, tooltip and toolbar text from subclass hooks, so those hooks run before
 * the subclass constructor body. Each trigger first checks that the snapshot list holds enough
 * snapshots and then shows a wizard that is created lazily and reused; recreateView swaps in a
 * fresh one.
 */
package com.zendeno.frontend.snapshots.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.ComparisonWizard;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class AbstractCompareAction extends ToolbarAction {

    private ComparisonFrame owner;

    private ComparisonWizard view;

    protected AbstractCompareAction(ComparisonFrame owner) {
        this.owner = owner;
        // Abstract hooks are called from the constructor; the subclasses here return static icons
        // or message lookups, which are already available at this point.
        setActionName(newToggleButton());
        putValue(Action.SMALL_ICON, getSmallIcon());
        putValue("largeIcon", getLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getDescription());
        setToolbarText(getIconSize());
    }

    public abstract Icon getIcon();

    protected abstract String newToggleButton();

    protected abstract String getDescription();

    protected abstract String getIconSize();

    protected abstract Icon getSmallIcon();

    protected abstract Icon getLargeIcon();

    protected abstract ComparisonWizard createView();

    protected abstract int getRequiredSnapshotCount();

    public ComparisonWizard getView() {
        // The wizard is created on first use and reused afterwards.
        if (view == null) {
            view = createView();
        }

        return view;
    }

    public void recreateView() {
        // Replaces the cached wizard even when one exists and hides its overlay, unlike getView,
        // which keeps the existing one.
        view = createView();
        view.hideOverlay();
    }

    protected ComparisonFrame getOwner() {
        return owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int snapshotsCount = owner.getComparePanel().getSnapshotList().getSnapshotCount();
        int required = getRequiredSnapshotCount();
        // Example: with a requirement of 2 and only one snapshot listed, the alert shows the
        // number 2 and the method returns without opening the wizard.
        if (snapshotsCount < required) {
            DialogUtil.showMessage(owner.getFrame(),
                            SnapshotMessages.getString("not.enough.snapshots.alert"), SnapshotMessages.getString("not.enough.snapshots.message",
                                            required), 2);
            return;
        }

        getView().showDialog((Window)owner.getFrame());
    }

}
