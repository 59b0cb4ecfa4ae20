/*
 * Opens the URL carried as the event's action command with install4j's Util.showUrl. A malformed
 * URL is reported in an error message that has no parent window.
 */
package com.zendeno.frontend.actions;

import com.install4j.api.Util;
import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class OpenUrlAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Util.showUrl(new URL(e.getActionCommand()));
        } catch (MalformedURLException ex) {
            GuiHelper.showMessage(null, ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
