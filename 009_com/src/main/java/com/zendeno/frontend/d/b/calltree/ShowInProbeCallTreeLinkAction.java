/*
 * A styled-label hyperlink that carries the index of a call tree node, so whoever handles the
 * click can tell which node it belongs to.
 */
package com.zendeno.frontend.d.b.calltree;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.FrontendMessages;

public class ShowInProbeCallTreeLinkAction extends StyledLabelHyperlink {
    private int index;

    public ShowInProbeCallTreeLinkAction(int index) {
        super(FrontendMessages.getMessage("show.in.probe.call.tree.link.label"));
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
