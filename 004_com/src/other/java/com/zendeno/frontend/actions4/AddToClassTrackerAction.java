/*
 * Calls addToClassTracker on the given classes view when triggered. It starts disabled, so its
 * owner must enable it, and it carries a spacer icon with no toolbar text or large icon.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.memory.ClassesView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddToClassTrackerAction extends ToolbarAction
{
    private static final Icon icon=FrontendUtil.spacerIcon;

    private ClassesView view;

    public AddToClassTrackerAction(ClassesView view)
    {
        this.view=view;

        putValue(NAME,FrontendMessages.getMessage("add.to.class.tracker.action"));
        putValue(SHORT_DESCRIPTION,FrontendMessages.getMessage("add.to.class.tracker.description"));
        putValue(SMALL_ICON,icon);

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.addToClassTracker();
    }
}
