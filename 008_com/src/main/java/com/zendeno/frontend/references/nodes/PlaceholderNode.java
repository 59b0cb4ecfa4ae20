/*
 * Tree node labelled "Expecting data"; findOrInsertChild removes it once real children arrive.
 */
package com.zendeno.frontend.references.nodes;

import javax.swing.tree.DefaultMutableTreeNode;

public class PlaceholderNode extends DefaultMutableTreeNode {
    public PlaceholderNode() {
        super("Expecting data");
    }
}
