/*
 * Spinner used in AbstractSelectionPanel's header, with its preferred size fixed at 20 by 20
 * pixels so it fits under the header label.
 */
package com.zendeno.frontend.selection.view;

import com.jidesoft.swing.InfiniteProgressPanel;

import java.awt.Dimension;

class SmallProgressPanel extends InfiniteProgressPanel {
    SmallProgressPanel(AbstractSelectionPanel abstractSelectionPanel) {
        owner = abstractSelectionPanel;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(20, 20);
    }

    final AbstractSelectionPanel owner;
}
