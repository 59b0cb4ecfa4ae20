/*
 * Forwards each tree expansion to the view's expandInvocationNode with the expanded row, which
 * decides whether to start a background load; collapses are ignored.
 */
package com.zendeno.frontend.heapwalker.references2;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler implements TreeExpansionListener {

    final ReferencesTreeView owner;

    TreeExpansionHandler(ReferencesTreeView view) {
        owner = view;
    }


    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        owner.expandInvocationNode((ReferenceRow) event.getPath().getLastPathComponent());
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent treeExpansionEvent) {

    }
}
