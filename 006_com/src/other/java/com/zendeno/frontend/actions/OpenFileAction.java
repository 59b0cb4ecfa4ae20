/*
 * Resolves the event's action command as a path under the application's Javadoc directory, turns
 * it into a file URL and shows it with the launcher utility; a malformed URL is only printed.
 */
package com.zendeno.frontend.actions;

import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

public class OpenFileAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            Util.showUrl(new File(FrontendApplication.getInstance().getJavadocDir(), actionEvent.getActionCommand()).toURI().toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
