/*
 * A tree hyperlink with a fixed localized label that carries a target frame; the XHR panel reads
 * that target to show the execution site.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.hyperlink.TreeHyperlink;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;

public class ExecutionSiteLink extends TreeHyperlink {
    private FrameRef target;

    public ExecutionSiteLink(FrameRef target) {
        super(FrontendMessages.getMessage("jump.to.execution.site.link.label"));
        this.target = target;
    }

    public FrameRef getTarget() {
        return target;
    }
}
