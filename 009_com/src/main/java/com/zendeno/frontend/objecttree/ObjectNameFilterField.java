/*
 * Filter text field whose history is created per panel title. Applying a filter reloads the
 * owner's tree and records the text.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HistoryComboBoxModel;

import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;

public class ObjectNameFilterField extends FilterTextField
{
  public static final String filterFieldName = "objectNameFilterTextField";
  private AbstractTreePanel owner;
  private HistoryComboBoxModel history;

  public ObjectNameFilterField(AbstractTreePanel owner)
  {
    this.owner = owner;
    this.history = HistoryComboBoxModel.create(owner.getTitle());
    setName("objectNameFilterTextField");
  }

  public DefaultComboBoxModel<String> getHistoryModel() {
    return this.history;
  }

  @Override
  protected void applyFilter()
  {
    // The tree is refreshed first. Then non-empty text not already in the history is inserted at
    // the top and stored. A text already present keeps its place, so repeating an entry does not
    // move it or duplicate it.
    this.owner.refresh();
    String text = getText();

    boolean contained = false;
    for (int i = 0; i < this.history.getSize(); i++) {
      String item = this.history.getElementAt(i);
      if (item.equals(text)) {
        contained = true;
        break;
      }
    }
    if ((!contained) && (!text.isEmpty())) {
      this.history.insertElementAt(text, 0);
      this.history.store(text);
    }
  }

  @Override
  protected void handleKey(KeyEvent e) {
    // Key events go to the owner's tree through forwardKeyToTree.
    forwardKeyToTree(e, this.owner.getJTree());
  }
}
