/*
 * Tree node with the fixed label "Expecting data" that also carries the LoadingNode marker
 * interface.
 */
package com.zendeno.frontend.references;

import com.welneria.framework.gui.tree.LoadingNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class ExpectingDataNode extends DefaultMutableTreeNode implements LoadingNode {

    public ExpectingDataNode() {
        super("Expecting data");
    }

}
