/*
 * Dummy child labelled Expecting data; a node whose only child is one of these is detected by
 * hasPlaceholderChild.
 */
package com.zendeno.frontend.heapwalker.references3;

import javax.swing.tree.DefaultMutableTreeNode;

public class PlaceholderNode extends DefaultMutableTreeNode {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public PlaceholderNode() {
        super("Expecting data");
    }
}
