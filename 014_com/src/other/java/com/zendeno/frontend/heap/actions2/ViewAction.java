/*
 * Base toolbar action that asks a ViewSwitcher to show the view named by getCommandKey. Subclasses
 * supply button text, which is also the default command key, and override getCommandKey to route
 * to notice views. actionPerformed reads the event's action command to tell history, refresh and
 * new-data-set requests apart before calling showView.
 */
package com.zendeno.frontend.heap.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heapwalker.NewObjectSetDialog;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

public abstract class ViewAction extends ToolbarAction {

    /**
     * These are the action commands that actionPerformed recognises; ObjectGroupsTable.runAction,
     * for example, passes NEW_DATA_SET.
     */
    public static final String NEW_DATA_SET = "newDataSet";
    public static final String HISTORY = "history";
    public static final String REFRESH = "refresh";

    private ViewSwitcher view;
    private String buttonText;

    public ViewAction(ViewSwitcher view, String buttonText) {
        this.view = view;
        this.buttonText = buttonText;
        putValue("buttonText", buttonText);
    }

    public String getButtonText() {
        return buttonText;
    }

    protected ViewSwitcher getButtonSize() {
        return view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean newViewState = false;
        boolean refresh = false;
        boolean newDataSet = false;
        String actionCommand = e.getActionCommand();
        boolean historyRequest = actionCommand != null && actionCommand.equals(HISTORY);
        newDataSet = actionCommand != null && actionCommand.equals(NEW_DATA_SET);
        // When the button text is null, a click does nothing.
        if (buttonText != null) {
            String command = getCommandKey();
            // re-clicking the toggle button of the view that is already shown counts as a refresh
            refresh = REFRESH.equals(e.getActionCommand()) || e.getSource() instanceof JToggleButton && command.equals(view.getCurrentViewName());
            // History and refresh requests both set the new-view-state flag; for example, the
            // REFRESH command, or a toggle-button click whose command equals the current view
            // name, gives refresh=true.
            newViewState = historyRequest || refresh;
            view.showView(command, newViewState, newDataSet, null);
        }
    }

    @Override
    public String toString() {
        return (String) getValue("Name");
    }

    protected String getCommandKey() {
        return buttonText;
    }

    /**
     * Empty by default; subclasses return the notice key to show while the action is disabled.
     */
    public Object getDisabledNotice() {
        return "";
    }

    /**
     * Hook that does nothing here; subclasses read selections from the new-object-set dialog in
     * it.
     */
    public void attachSnapshot(NewObjectSetDialog dialog) {

    }

}
