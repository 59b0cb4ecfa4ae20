/*
 * Context menu for the outgoing references panel; all behaviour comes from ObjectContextMenu.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.frontend.objecttree.view.ObjectContextMenu;

public class OutgoingReferencesTableFactory extends ObjectContextMenu {
    public OutgoingReferencesTableFactory(OutgoingReferencesPanel view) {
        super(view);
    }
}
