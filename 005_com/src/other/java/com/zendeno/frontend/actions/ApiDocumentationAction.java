/*
 * Opens the API documentation start page in the browser, building the address from the
 * documentation base URL in the application configuration.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Action;

public class ApiDocumentationAction extends ToolbarAction {
    
    public ApiDocumentationAction() {
        setActionName(FrontendMessages.getMessage("api.documentation.action"));
        putValue(Action.SMALL_ICON, Dialogs.emptyIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("api.documentation.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Plain string concatenation, so the base URL must end with a slash: a base ending in
            // docs/ gives docs/overview-summary.html.
            URL url = new URL(ConfigManager.getApplication().getApiDocBaseUrl() + "overview-summary.html");
            Util.showUrl(url);
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
    }
}
