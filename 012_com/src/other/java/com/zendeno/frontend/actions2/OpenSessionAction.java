/*
 * Delegates to showConnectionDialog on the MainFrame passed in. It carries the shared spacer icon
 * and, unlike several actions here that call setEnabled(false), it starts enabled.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.MainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for opening a profiling session.
 *
 */
public class OpenSessionAction extends AbstractAction
{
    private MainFrame frame;

    public OpenSessionAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Open Session");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, "Open a profiling session");
    }


    public void actionPerformed(ActionEvent ev)
    {
        frame.showConnectionDialog();
    }
}
