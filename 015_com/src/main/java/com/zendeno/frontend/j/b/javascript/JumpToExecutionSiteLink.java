package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.model.MethodDesc;

/**
 * Link added to XHR node labels; its site is handed to the view's jumpToSite when clicked.
 */
public class JumpToExecutionSiteLink extends Hyperlink {
    private MethodDesc site;

    public JumpToExecutionSiteLink(MethodDesc methodDesc) {
        super("jump to execution site");
        this.site = methodDesc;
    }

    public MethodDesc getExecutionSite() {
        return site;
    }
}
