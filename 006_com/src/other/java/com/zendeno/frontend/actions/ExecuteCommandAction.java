/*
 * Passes the event's action command to SystemUtil.openMailto with two empty strings, and shows the
 * message of any exception in an error dialog without a parent.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExecuteCommandAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            SystemUtil.openMailto(actionEvent.getActionCommand(), "", "");
        } catch (Exception e) {
            FrontendUtil.showMessage(null, e.getMessage(), 0);
        }
    }
}
