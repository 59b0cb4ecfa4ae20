/*
 * A hyperlink component with a localized "jump to execution site" label that carries the CallInfo
 * passed to its constructor for later retrieval.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.hyperlink.HyperlinkComponent;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.frontend.FrontendMessages;

public class ExecutionSiteLink extends HyperlinkComponent {

    private CallInfo executionSite;

    public ExecutionSiteLink(CallInfo executionSite) {
        super(FrontendMessages.getMessage("jump.to.execution.site.link.label"));
        this.executionSite = executionSite;
    }

    public CallInfo getExecutionSite() {
        return executionSite;
    }
}
