/*
 * Styled link whose only content is the localized reset-splitting-cap-counter label.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.styled.StyledLink;
import com.zendeno.frontend.FrontendMessages;

public class ResetSplittingCapCounterLink extends StyledLink {

    public ResetSplittingCapCounterLink() {
        super(FrontendMessages.getMessage("reset.splitting.cap.counter.link.label"));
    }
}
