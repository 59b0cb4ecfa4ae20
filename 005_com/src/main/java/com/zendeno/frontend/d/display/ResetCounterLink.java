package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.menu.Messages2;

/**
 * Link shown on capped split nodes for resetting the splitting cap counter.
 */
public class ResetCounterLink extends StyledLabelHyperlink
{

    public ResetCounterLink()
    {
        super( Messages2.getString( "reset.splitting.cap.counter.link.label" ) );
    }
}
