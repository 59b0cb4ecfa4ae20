/*
 * Keeps a combo box of comparable probe items sorted by their natural order, and keeps the earlier
 * selection when the list is refilled. Callers can also drop items that are missing from a later
 * list. Subclasses give each item's display text and the message shown for an empty cell. The
 * renderer shows that message after a non-null refill and a not-analyzed marker after a null one.
 */
package com.zendeno.frontend.comparison.probe;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box for choosing a probe. The items are kept sorted by their natural order.
 */
public abstract class AbstractProbeChooser<E extends Comparable<E>> extends JComboBox<E>
{
  public static final String CHOOSER_NAME = "probeChooser";

  /**
   * Text rendered for a null cell; null until setItems first runs.
   */
  private String statusText;
  /**
   * Used to cast the selected item and the rendered values at runtime, because the generic type is
   * erased.
   */
  private Class<E> itemClass;

  protected AbstractProbeChooser(Class<E> itemClass)
  {
    this.itemClass = itemClass;
    setRenderer(new ProbeRenderer());
    setName(CHOOSER_NAME);
  }

  public E getSelectedValue()
  {
    return itemClass.cast(getSelectedItem());
  }

  public void setItems(List<E> items)
  {
    // Read before removeAllItems clears the selection, so that the matching item in the new list
    // can be selected again.
    Comparable currentItem = getSelectedValue();
    removeAllItems();
    if (items != null)
    {
      // Sorts the caller's list in place.
      items.sort(Comparable::compareTo);
      for (Object item : items)
      {
        addItem((E) item);
        // Matches with compareTo, not equals, so a new instance that ranks equal to the old
        // selection becomes selected again.
        if (currentItem != null && ((Comparable) item).compareTo(currentItem) == 0)
        {
          setSelectedItem(item);
        }
      }
      // A non-null but empty list shows the subclass's empty message, while null shows the
      // not-analyzed marker.
      statusText = emptyMessage();
    }
    else
    {
      statusText = "[not analyzed]";
    }
  }

  protected abstract String describe(E item);

  protected abstract String emptyMessage();

  /**
   * Removes every item that has no compareTo match in items. It walks from the end, so a removal
   * doesn't shift indices not yet checked.
   */
  public void removeMissing(List<E> items)
  {
    for (int i = getItemCount() - 1; i >= 0; i--)
    {
      if (!containsMatch((E) getItemAt(i), items))
      {
        removeItemAt(i);
      }
    }
  }

  private boolean containsMatch(E probe, List<E> items)
  {
    for (Comparable item : items)
    {
      if (probe.compareTo((E) item) == 0)
      {
        return true;
      }
    }
    return false;
  }

  private class ProbeRenderer extends DefaultListCellRenderer
  {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      String text;
      if (value == null)
      {
        text = statusText;
      }
      else
      {
        text = describe(itemClass.cast(value));
      }
      return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
  }
}
