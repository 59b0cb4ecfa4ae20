package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.styled.StyledLink;
import com.zendeno.frontend.FrontendMessages;

/**
 * A link with the "show more" text that is appended to a node label.
 */
public class ShowMoreNodeLink extends StyledLink {

    public ShowMoreNodeLink() {
        super(FrontendMessages.getMessage("show.more.node.link.label"));
    }
}
