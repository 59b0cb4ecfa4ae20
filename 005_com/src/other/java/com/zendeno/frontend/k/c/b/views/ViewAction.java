/*
 * Base toolbar action that switches a profile view to the page named by getCommandName, which
 * subclasses override to pick notice pages. actionPerformed reads the event's command to tell
 * whether the switch comes from history, a refresh or a new data set. bindContext lets subclasses
 * take settings from a view context before they run.
 */
package com.zendeno.frontend.k.c.b.views;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.walker.ViewContext;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JToggleButton;

public abstract class ViewAction extends ToolbarAction
{
    public static final String    NEW_DATA_SET_COMMAND = "newDataSet";
    public static final String    HISTORY_COMMAND      = "history";
    public static final String    REFRESH_COMMAND      = "refresh";

    private ProfileView panel;
    private String              name;

    public ViewAction(ProfileView panel, String name)
    {
        this.panel = panel;
        this.name = name;
        putValue("buttonText", name);
    }

    public String getName()
    {
        return name;
    }

    protected ProfileView getPanel()
    {
        return panel;
    }

    public void actionPerformed(ActionEvent evt)
    {
        String command = evt.getActionCommand();
        boolean inHistory = command != null && command.equals(HISTORY_COMMAND);
        boolean newDataSet = command != null && command.equals(NEW_DATA_SET_COMMAND);
        if (name != null) {
            String currentCommand = getCommandName();
            // All data is shown on a refresh, or when a toggle button is pressed for the page
            // already showing; for example, clicking the classes button while classes is current
            // counts as showing all data.
            boolean showAllData = REFRESH_COMMAND.equals(evt.getActionCommand()) ||
                (evt.getSource() instanceof JToggleButton && currentCommand.equals(panel.getCurrentPageKey()));
            // History navigation is passed through the same flag as showing all data.
            panel.showPage(currentCommand, inHistory || showAllData,  newDataSet, null);
        }
    }

    public String toString()
    {
        return (String)getValue(Action.NAME);
    }

    protected String getCommandName()
    {
        return name;
    }

    public Object getNoticeKey()
    {
        // Subclasses with an unprefixed notice page return that page's key here.
        return "";
    }

    public void bindContext(ViewContext context)
    {
    }
}
