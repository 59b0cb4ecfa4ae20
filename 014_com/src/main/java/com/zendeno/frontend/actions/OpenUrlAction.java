/*
 * Parses the event's action command as a URL and passes it to Util.showUrl. A string that
 * java.net.URL rejects is reported in an error dialog showing the exception's message.
 */
package com.zendeno.frontend.actions;

import com.install4j.api.Util;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class OpenUrlAction extends AbstractAction
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only MalformedURLException is handled here. Other exceptions propagate to the
            // caller.
            final URL url = new URL(e.getActionCommand());
            Util.showUrl(url);
        }
        catch (MalformedURLException ex)
        {
            DialogUtil.showMessage(null, ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        }
    }
}
