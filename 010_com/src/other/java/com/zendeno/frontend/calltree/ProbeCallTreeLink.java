/*
 * Styled link with a localized label that carries the index of the call tree node it was appended
 * to, readable through getIndex.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.styled.StyledLink;
import com.zendeno.frontend.ui.Messages;

public class ProbeCallTreeLink extends StyledLink {

    private int index;

    public ProbeCallTreeLink(int index) {
        super(Messages.getString("show.in.probe.call.tree.link.label"));
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
