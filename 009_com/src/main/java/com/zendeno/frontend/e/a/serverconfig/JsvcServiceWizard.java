/*
 * Service wizard variant with its own icon. Its summary tells the user where to insert the JVM
 * arguments by hand in a start script.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class JsvcServiceWizard extends AbstractServiceWizard {
    /**
     * Loaded once when the class is initialized and shared by all instances.
     */
    private static final Icon SERVICE_ICON = Resources.loadIcon("service_16.png");

    public JsvcServiceWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public Icon getIcon() {
        return SERVICE_ICON;
    }

    @Override
    protected void buildNoticeDocument() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        String jvmArgs = getJvmArgs();
        addIntro(document);
        // The arguments appear verbatim in the notice, and the user must paste them after the jsvc
        // command.
        addNotice(document,
                FrontendMessages.buildHtml("appserver.jsvc.notice",
                        "<p>Please insert</p><p><b>{0,comment:VM parameters}</b></p>" +
                        "<p>into your start script right after the <b>jsvc</b> command.</p>").format(jvmArgs));
        // False: no backup notice, since this summary writes no file.
        addCommand(document, getStartCommand(), false);
        summaryPage.showDocument(document);
    }

    @Override
    public String getServiceTitle() {
        return FrontendMessages.getMessage("appwizard.jsvc.service");
    }

    @Override
    protected String getLaunchLabel() {
        return FrontendMessages.getMessage("appserver.start.script.launch.label");
    }
}
