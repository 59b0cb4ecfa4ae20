/*
 * Swing tree node whose user object is the fixed text "Expecting data", marked Searchable for the
 * GUI quick-search framework.
 */
package com.zendeno.frontend.pathtogc;

import com.welneria.framework.gui.quicksearch.Searchable;

import javax.swing.tree.DefaultMutableTreeNode;

public class ExpectingDataNode extends DefaultMutableTreeNode implements Searchable {
  public ExpectingDataNode() {
    super("Expecting data");
  }
}
