/*
 * Toolbar action that hands the file URL of overview-summary.html in the AttachPaths Javadoc
 * directory to Util.showUrl.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

public class FeedbackAction extends ToolbarAction {
    public FeedbackAction() {
        putValue(NAME, "Show API Documentation");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, "Show the API documentation for ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // File to URI to URL gives a file: URL; a MalformedURLException is only printed, so
            // showUrl is skipped and nothing opens.
            Util.showUrl(new File(AttachPaths.getJavadocDir(), "overview-summary.html").toURI().toURL());
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
    }
}
