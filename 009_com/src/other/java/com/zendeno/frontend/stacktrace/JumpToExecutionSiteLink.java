/*
 * Styled link with a localized jump-to-execution-site label that carries the execution site data
 * given at construction, readable through getExecutionSite.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.styled.StyledLink;
import com.zendeno.core.util.trace.site.ExtraData;
import com.zendeno.frontend.FrontendMessages;

public class JumpToExecutionSiteLink extends StyledLink {

    private ExtraData executionSite;

    public JumpToExecutionSiteLink(ExtraData executionSite) {
        super(FrontendMessages.getString("jump.to.execution.site.link.label"));
        this.executionSite = executionSite;
    }

    public ExtraData getExecutionSite() {
        return executionSite;
    }
}
