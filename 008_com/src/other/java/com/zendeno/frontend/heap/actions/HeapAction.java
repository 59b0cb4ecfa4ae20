/*
 * Base action for the heap walker's view buttons. Each subclass holds the panel and a name, and on
 * invocation it asks the panel to show the view named by getViewKey, which subclasses override to
 * redirect to notice views. Subclasses can cache data from a HeapSelection in updateFromHeap and
 * consume it when invoked.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.heap.walker.HeapSelection;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

public abstract class HeapAction extends BaseAction {

    public static String NEW_DATA_SET_COMMAND = "newDataSet";
    public static String HISTORY_COMMAND = "history";
    public static final String OVERVIEW_ICON = "overviewIcon";
    public static final String REFRESH_COMMAND = "refresh";
    private ProfileViewPanel heap;
    private String actionName;

    public HeapAction(ProfileViewPanel heap, String actionName) {
        this.heap = heap;
        this.actionName = actionName;
        // The action name serves both as the default view key and as the prefix that subclasses
        // use to build notice keys.
        putValue("buttonText", actionName);
    }

    public String getNamePrefix() {
        return actionName;
    }

    protected ProfileViewPanel getHeap() {
        return heap;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        boolean historyPressed = command != null && command.equals(HISTORY_COMMAND);
        boolean newDataSetPressed = command != null && command.equals(NEW_DATA_SET_COMMAND);
        if (actionName != null) {
            String viewKey = getViewKey();
            // A refresh command, or a toggle button clicked while its view is already shown,
            // forces the panel to rebuild the view.
            boolean forceUpdate =
                    REFRESH_COMMAND.equals(e.getActionCommand()) ||
                    (e.getSource() instanceof JToggleButton && viewKey.equals(heap.getViewName()));
            // The history command also forces an update, while the new-data-set command is passed
            // separately to the panel.
            heap.showView(viewKey, historyPressed || forceUpdate, newDataSetPressed, null);
        }
    }

    @Override
    public String toString() {
        return (String) getValue("Name");
    }

    protected String getViewKey() {
        return actionName;
    }

    public Object getNotice() {
        return "";
    }

    public void updateFromHeap(HeapSelection selection) {
        // noop
    }
}
