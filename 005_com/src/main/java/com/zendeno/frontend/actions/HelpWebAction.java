/*
 * Opens a fixed web address in the browser when triggered, and uses one name for both the menu
 * label and the tooltip.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.Icon;

/**
 * Help action that opens a web URL.
 */
public class HelpWebAction extends ToolbarAction {

    private static final Icon icon16 = DialogUtil.getIcon("help_web_16.png");
    private static final Icon icon24 = DialogUtil.getIcon("help_web_24.png");

    private final String url;

    public HelpWebAction(final String name, final String toolbarText, final String url) {
        this.url = url;
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
        setToolbarText(toolbarText);
        putValue(SMALL_ICON, icon16);
        putValue("largeIcon", icon24);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // URI.create throws IllegalArgumentException on a malformed string and toURL can also
        // fail; catching Throwable sends every such failure, and any from showUrl, to an error
        // dialog instead of the event thread.
        try {
            Util.showUrl(URI.create(url).toURL());
        } catch (final Throwable t) {
            ErrorDialog.showError(t);
        }
    }
}
