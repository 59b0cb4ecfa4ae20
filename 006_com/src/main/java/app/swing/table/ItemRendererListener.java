/*
 * Watches a spec's tableRendererKey and adds each new TableCellRenderer value to the owning
 * ItemCellRenderer's CompositeRenderer. The owner is held weakly, so this listener does not keep
 * it alive; once the owner has been collected, the next event removes the listener from its source
 * if that source is an ObservableSpec.
 */
package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.table.TableCellRenderer;

final class ItemRendererListener implements PropertyChangeListener {
  private final WeakReference ownerRef;

  public ItemRendererListener(CellSpec spec, ItemCellRenderer owner) {
    ownerRef = new WeakReference<>(owner);
    spec.addListener(ComboBoxSpec.tableRendererKey, this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    Object owner = ownerRef.get();
    if (owner == null) {
      Object source = e.getSource();
      if (!(source instanceof ObservableSpec))
        return;
      ((ObservableSpec) source).removeListener(ComboBoxSpec.tableRendererKey, this);
    }
    else
      updateRenderer((ItemCellRenderer) owner, e);
  }

  private void updateRenderer(ItemCellRenderer owner, PropertyChangeEvent e) {
    DialogContent content = owner.getContent();
    if (content == null)
      return;
    // Updates apply only when the owner has content and that content has an editor.
    if (!content.hasEditor())
      return;

    Object newRenderer = e.getNewValue();
    if (newRenderer instanceof TableCellRenderer)
      ItemCellRenderer.getRenderers(owner).add((TableCellRenderer) newRenderer);
  }
};
