/*
 * Hyperlink label with the localized jump-to-execution-site text that keeps the Intervals value it
 * was built with, so a click handler can read it back through getSite.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.frontend.FrontendMessages;

public class ExecutionSiteLink
    extends StyledLabelHyperlink
{
    private Intervals site;

    public ExecutionSiteLink( Intervals site )
    {
        super( FrontendMessages.getMessage( "jump.to.execution.site.link.label" ) );
        this.site = site;
    }

    public Intervals getSite()
    {
        return site;
    }
}
