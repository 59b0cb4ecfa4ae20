/*
 * Shows the URL given as the event's action command with the launcher utility; text that is not a
 * valid absolute URL produces a message dialog with the exception's text.
 */
package com.zendeno.frontend.actions;

import com.install4j.api.Util;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;

public class OpenUrlAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            Util.showUrl(new URL(actionEvent.getActionCommand()));
        } catch (MalformedURLException mex) {
            FrontendUtil.showMessage(null, mex.getMessage(), 0);
        }
    }
}
