/*
 * Toolbar action with a mail icon that asks the application to open a redirect built from a fixed
 * target string and an optional query string; subclasses override getUrl or getQueryString.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebLinkAction extends ToolbarAction {
    private String url;

    public WebLinkAction(String toolbarText, String url) {
        this.url = url;
        setActionName(toolbarText);
        Icons.mailIcon.applyTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        FrontendApplication.getInstance().openRedirectUrl(getUrl(), getQueryString());
    }

    protected String getUrl() {
        return url;
    }

    /**
     * Returns null unless a subclass supplies parameters.
     */
    protected String getQueryString() {
        return null;
    }

    protected String encode(String data) {
        // Null or empty input returns an empty string and never reaches URLEncoder; other input is
        // form-encoded as ISO-8859-1, so a space becomes '+'.
        if (data == null || data.isEmpty()) return "";

        return URLEncoder.encode(data, StandardCharsets.ISO_8859_1);
    }
}
