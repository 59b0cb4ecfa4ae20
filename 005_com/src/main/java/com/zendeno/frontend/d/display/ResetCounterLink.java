/*
 * Hyperlink label with the localized reset-splitting-cap-counter text, adding nothing beyond that
 * label.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.FrontendMessages;

public class ResetCounterLink extends StyledLabelHyperlink
{

    public ResetCounterLink()
    {
        super( FrontendMessages.getMessage( "reset.splitting.cap.counter.link.label" ) );
    }
}
