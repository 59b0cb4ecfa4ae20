/*
 * Shows an owner's selection in the heap walker. Performing the action brings the owner up to
 * date, takes the heap walker model from the session frame's main panel, and applies the owner's
 * detail provider to it when that provider has a selection. A Refreshable owner supplies the
 * provider through getDetailProvider, an owner that is itself a DetailProvider is used directly,
 * and any other owner makes the heap walker run confirmDiscard. Enabling is further limited while
 * a snapshot is open on a connected controller.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.heapwalker.HeapWalkerView;
import com.zendeno.frontend.recordedobjects.DetailProvider;
import com.zendeno.frontend.recordedobjects.Refreshable;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInHeapWalkerAction extends ToolbarAction {
    private static final Icon SELECTION_16_ICON = IconLoader.load("snapshot_selection_16.png");
    private static final Icon SELECTION_24_ICON = IconLoader.load("snapshot_selection_24.png");

    private AutoUpdatable<SessionFrame> owner;

    public ShowInHeapWalkerAction(AutoUpdatable<SessionFrame> owner) {
        // owner must be set before the setEnabled call below, because the override reads its
        // frame.
        this.owner = owner;
        putValue(Action.NAME, "Show Selection In Heap Walker");
        putValue(Action.SHORT_DESCRIPTION, "Show the current selection in the heap walker view, taking a new heap dump if necessary");
        putValue(Action.SMALL_ICON, SELECTION_16_ICON);
        putValue("largeIcon", SELECTION_24_ICON);
        putValue("toolbarText", new String[] { "Show In", "Heap Walker" });
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.ensureUpdated();
        SessionFrame frame = owner.getFrame();
        HeapWalkerView heapWalker = frame.getMainPanel().getView(com.zendeno.frontend.views2.HeapWalkerView.class).getModel();
        // Refreshable is tested first, so an owner implementing both types uses getDetailProvider;
        // a null provider does nothing.
        if (owner instanceof Refreshable) {
            Refreshable refreshable = (Refreshable) owner;
            DetailProvider provider = refreshable.getDetailProvider();
            if (provider != null)
                showInHeapWalker(heapWalker, provider);
        } else {
            if (owner instanceof DetailProvider) {
                showInHeapWalker(heapWalker, (DetailProvider) owner);
            } else {
                heapWalker.confirmDiscard();
            }
        }
    }

    private void showInHeapWalker(HeapWalkerView heapWalker, DetailProvider provider) {
        if (provider.isSelectionAvailable())
            heapWalker.applySettings(provider);
    }

    @Override
    public void setEnabled(boolean enabled) {
        ProfilingController controller = owner.getFrame().getController();
        // When enabling on a connected controller with a snapshot open, the result becomes
        // isProfilingActive; with profiling inactive, for example, the action stays disabled.
        // Disabling always passes through unchanged.
        if (enabled && controller.isConnected() && controller.isSnapshotOpen())
            enabled = controller.isProfilingActive();
        super.setEnabled(enabled);
    }
}
