/*
 * A tree node holding a plain text string, used for String entries in primitive array rows. It
 * provides no items, and refresh does nothing.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import java.util.List;

import com.welneria.framework.gui.items.ItemProvider;
import com.welneria.framework.gui.items.ProvidedItem;
import com.welneria.framework.gui.tree.SimpleTreeNode;

public class TextNode extends SimpleTreeNode implements ItemProvider {

  protected TextNode() {}

  public TextNode(String text) {
    super(text);
  }

  @Override
  public List<ProvidedItem> getItems() {
    // Returns null, not an empty list, so callers must handle null.
    return null;
  }

  @Override
  public void refresh() {}
}
