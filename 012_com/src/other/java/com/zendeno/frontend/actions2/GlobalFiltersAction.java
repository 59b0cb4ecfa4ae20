/*
 * Acts as a shortcut into the frame's SessionSettingsAction: it sets that action's section to
 * filters and its subsection to view, then fires it with the same event.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.MainFrame;

import java.awt.event.ActionEvent;

public class GlobalFiltersAction extends BaseAction
{
    public GlobalFiltersAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Show Global Filters for Method Call Recording");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);

        setEnabled(false);
    }


    public void actionPerformed(ActionEvent ev)
    {
        SessionSettingsAction action = frame.getStartAction();

        // SessionSettingsAction clears both values after each use, so they have to be set again on
        // every firing here.
        action.setSection("filters");
        action.setSubsection("view");
        action.actionPerformed(ev);
    }

    private MainFrame frame;
}
