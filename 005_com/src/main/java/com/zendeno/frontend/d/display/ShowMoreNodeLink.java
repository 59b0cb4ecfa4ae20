/*
 * Hyperlink label with the localized show-more-node text, appended by NodeTextBuilder after a
 * resolved JavaScript origin.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.FrontendMessages;

public class ShowMoreNodeLink
    extends StyledLabelHyperlink
{
    public ShowMoreNodeLink()
    {
        super( FrontendMessages.getMessage( "show.more.node.link.label" ) );
    }
}
