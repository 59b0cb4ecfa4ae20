/*
 * Popup menu builder for the incoming references panel. After the base entries it adds the panel's
 * filter action and show-incoming action, then a separator.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class IncomingToolbarBuilder extends ViewTableSpec {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public IncomingToolbarBuilder(IncomingReferencesPanel view) {
        super(view);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public void populate(MenuBuilder builder) {
        super.populate(builder);

        // The cast holds because the constructor accepts only an IncomingReferencesPanel. Both
        // actions are null until that panel's onInit has run.
        IncomingReferencesPanel panel = (IncomingReferencesPanel) getObjectTree();

        builder.addAction(panel.getSortKey(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(panel.getFocusNode(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
