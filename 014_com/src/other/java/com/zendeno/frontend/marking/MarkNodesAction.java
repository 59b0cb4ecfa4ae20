/*
 * Toggle action on a locking history graph that marks the selected nodes as nodes of interest,
 * shown with 16 and 24 pixel icons and two-line toolbar text.
 */
package com.zendeno.frontend.marking;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.graph.actions.GraphToggleAction;
import com.zendeno.frontend.locking.LockingHistoryGraphView;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkNodesAction extends GraphToggleAction {

    /**
     * Icons load once when the class initialises and are shared by every instance.
     */
    private static final Icon smallIcon = IconLoader.loadIcon("mark_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("mark_24.png");

    public MarkNodesAction(LockingHistoryGraphView graphView) {
        super(graphView);

        putValue(Action.NAME, "Mark Nodes of Interest");
        putValue(Action.SHORT_DESCRIPTION, "Mark the currently selected nodes as nodes of interest");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[] {"Mark Nodes", "Of Interest"});

        // Enabled from construction, without waiting for a selection.
        setEnabled(true);
    }

    @Override
    public boolean getButtonSize() {
        return false;
    }
}
