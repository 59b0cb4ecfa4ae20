package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.hover.HoverList;

import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.text.Position;

/**
 * While the quick search is active, key strokes are not bound to any action of this list, and the list's own incremental matching is off.
 */
public class QuickSearchComboBoxModel extends HoverList implements SearchActiveListener {
  /**
   * If this is <code>true</code> then the quick search is active, i.e. the user is actively typing
   */
  private boolean disabled = false;

  public QuickSearchComboBoxModel() {
  }

  public QuickSearchComboBoxModel(ListModel model) {
    super(model);
  }

  public QuickSearchComboBoxModel(Object[] objects) {
    super(objects);
  }

  public QuickSearchComboBoxModel(Vector data) {
    super(data);
  }

  @Override
  public int getConditionForKeyStroke(KeyStroke keyStroke) {
    // While the search is active, key bindings are turned off so typed keys go only to the search.
    return disabled ? UNDEFINED_CONDITION : super.getConditionForKeyStroke(keyStroke);
  }

  @Override
  public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
    /*
     * Matching is left to the quick search.
     */
    return -1;
  }

  @Override
  public void setSearchActive(boolean disabled) {
    this.disabled = disabled;
  }
}
