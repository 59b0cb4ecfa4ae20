/*
 * Provides a combo box of comparable probe items, drawn by a renderer that uses the subclass's
 * getItemText. A null cell shows a status text: "[not analyzed]" after setItems(null), otherwise
 * the subclass's empty message. setItems sorts the new items and keeps the earlier selection when
 * an equivalent item (compareTo equal to 0) is present. filterItems removes entries that have no
 * equivalent in a given list.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.ListComboBox;
import com.welneria.framework.gui.search.StyledCellRenderer;

import java.util.List;

import javax.swing.JList;

public abstract class ProbeChooser<E extends Comparable<E>> extends ListComboBox<E> {
  public static final String COMPONENT_NAME = "probeChooser";

  private String statusText;
  private Class<E> probeType;

  protected ProbeChooser(Class<E> probeType) {
    this.probeType = probeType;
    setRenderer(new ProbeCellRenderer());
    setName(COMPONENT_NAME);
  }

  public E getSelectedProbe() {
    return probeType.cast(getSelectedItem());
  }

  public void setItems(List<E> items) {
    E selectedProbe = getSelectedProbe();
    removeAllItems();
    if (items != null) {
      // Sorts the caller's list in place.
      items.sort(Comparable::compareTo);
      for (E probe : items) {
        addItem(probe);
        if (selectedProbe != null && probe.compareTo(selectedProbe)==0) {
          setSelectedItem(probe);
        }
      }
      // Set even for an empty list, so the renderer then shows the empty message.
      statusText = getEmptyMessage();
    } else {
      statusText = "[not analyzed]";
    }
  }

  protected abstract String getItemText(E item);

  protected abstract String getEmptyMessage();

  public void filterItems(List<E> items) {
    // Walks backwards so that removing an item doesn't shift indices not yet visited.
    for (int i=getItemCount()-1; i>=0; i--) {
      E probe = getItemAt(i);
      if (!containsEquivalent(probe, items)) {
        removeItemAt(i);
      }
    }
  }

  private boolean containsEquivalent(E probe, List<E> items) {
    for (E item : items) {
      if (probe.compareTo(item)==0) {
        return true;
      }
    }
    return false;
  }

  private class ProbeCellRenderer extends StyledCellRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      String text;
      // A null value, such as an empty selection, is rendered with the current status text.
      if (value == null) {
        text = statusText;
      } else {
        text = getItemText(probeType.cast(value));
      }
      super.customizeStyledLabel(list, text, index, isSelected, cellHasFocus);
    }
  }
}
