/*
 * Extends the inherited toolbar setup for OutgoingReferencePanel. It appends the restrict and
 * snippet filter actions at normal priority, followed by a separator.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class OutgoingToolbarSetup extends IncomingTreeBase {


    public OutgoingToolbarSetup(OutgoingReferencePanel view) {
        super(view);
    }

    @Override
    public void buildToolbar(MenuBuilder builder) {
        super.buildToolbar(builder);
        // The cast succeeds only while getView returns an OutgoingReferencePanel.
        OutgoingReferencePanel panel = (OutgoingReferencePanel) getView();
        builder.add(panel.getRootNode(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(panel.fireBatchedInserts(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
