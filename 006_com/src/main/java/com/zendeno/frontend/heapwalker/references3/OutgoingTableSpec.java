/*
 * Builds the outgoing tree's menu: the superclass entries, then the restrict and code-snippet
 * filter actions from the view and a separator, all at high priority. getObjectTree must return an
 * OutgoingReferencesView.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class OutgoingTableSpec extends ViewTableSpec {

    public OutgoingTableSpec(OutgoingReferencesView view) {
        super(view);
    }

    @Override
    public void populate(MenuBuilder builder) {
        super.populate(builder);
        OutgoingReferencesView view = (OutgoingReferencesView) getObjectTree();
        builder.addAction(view.getRootNode(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.flushPending(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

}
