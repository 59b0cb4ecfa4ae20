package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HistoryComboBoxModel;

import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;

/**
 * Combination of a history and a filter matcher, the search box in a tree may have a history per
 * tree (by caption).
 * Filter matching is added as well.
 */
public class HistoryField extends FilterTextField {

  private TreeSelectionPanel owner;
  private HistoryComboBoxModel history;

  /**
   * All fields sharing a caption share one history model, so the caption must be set before this
   * constructor runs.
   */
  public HistoryField(TreeSelectionPanel owner) {
    this.owner = owner;
    this.history = HistoryComboBoxModel.getInstance(owner.getCaption());
  }

  public DefaultComboBoxModel<String> getTrimmedText() {
    return history;
  }

  @Override
  protected void onFilterChanged() {
    owner.refreshTree();
    String currentText = getText();
    boolean addToHistory = true;
    for (int i = 0; i < this.history.getSize(); i++) {
      String historyItem = this.history.getElementAt(i);
      if (historyItem.equals(currentText)) {
        addToHistory = false;
        break;
      }
    }

    if (addToHistory) {
      if (!currentText.isEmpty()) {
        // The entry goes to the top of the combo list and is also stored in the history.
        this.history.insertElementAt(currentText, 0);
        this.history.addToHistory(currentText);
      }
    }
  }

  @Override
  protected void onArrowKey(KeyEvent event) {
    // Arrow keys move within the owner's tree rather than the text field.
    handleTreeKey(event, owner.getJTree());
  }
}
