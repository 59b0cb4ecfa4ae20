/*
 * A Swing tree node whose user object is the fixed label "Expecting data" and which is also a
 * quick-search SearchMarker.
 */
package com.zendeno.frontend.references.view;

import com.welneria.framework.gui.quicksearch.SearchMarker;

import javax.swing.tree.DefaultMutableTreeNode;

public class ExpectingDataNode extends DefaultMutableTreeNode implements SearchMarker {

    public ExpectingDataNode() {
        super("Expecting data");
    }
}
