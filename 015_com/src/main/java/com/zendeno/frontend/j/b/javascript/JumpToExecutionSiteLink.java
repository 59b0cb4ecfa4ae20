/*
 * Hyperlink carrying the method descriptor of an XHR call's execution site.
 * JavaScriptXhrView.hyperlinkInvoked hands it to the data source's jumpToSite.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.model.MethodDescriptor2;

public class JumpToExecutionSiteLink extends Hyperlink {
    private MethodDescriptor2 site;

    public JumpToExecutionSiteLink(MethodDescriptor2 methodDesc) {
        super("jump to execution site");
        this.site = methodDesc;
    }

    public MethodDescriptor2 getExecutionSite() {
        return site;
    }
}
