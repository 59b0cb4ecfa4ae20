/*
 * Service integration for jsvc. It shows a fixed icon and a summary page telling the user to put
 * the VM parameters right after the jsvc command in their own start script.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.IconResource;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.text.DefaultStyledDocument;

public class JsvcServicePage extends ServiceBasePage {

    /**
     * Loaded once, when the class is initialised, and shared by all instances.
     */
    private static final IconResource SERVICE_ICON = DialogUtil.loadIcon("service.svg");

    public JsvcServicePage(String name) {
        super(name);
    }

    @Override
    public IconResource getIcon() {
        return SERVICE_ICON;
    }

    @Override
    protected void buildNoticePage() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // Read each time the page is built, so the notice shows the settings current at that
        // moment.
        String vmParams = getVmParams();

        initDocument(doc);
        addNotice(doc, FrontendMessages.buildHtml("appserver.jsvc.notice", "<p>Please insert</p><p><b>{0,comment:VM parameters}</b></p><p>into your start script right after the <b>jsvc</b> command.</p>").format(vmParams));
        // The profile label goes below the notice with the same false flag the generic notice page
        // uses.
        addBlock(doc, getProfileLabel(), false);

        summaryStep.setDocument(doc);
    }

    @Override
    public String getTitle() {
        return FrontendMessages.getMessage("appwizard.jsvc.service");
    }

    @Override
    protected String getLaunchLabel() {
        return FrontendMessages.getMessage("appserver.start.script.launch.label");
    }

}
