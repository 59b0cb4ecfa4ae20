/*
 * Renders an item's cell through a CompositeRenderer seeded with the spec's table renderer, or
 * with a ValueCellRenderer when the spec has none, and returns a plain empty label for blank
 * items. The constructor also registers an ItemRendererListener on the spec; it holds only a weak
 * reference to this renderer and adds renderers that are set later under the same key.
 */
package app.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Default table cell renderer for items.
 */
class ItemCellRenderer implements ContentHolder, TableCellRenderer {
  private DialogContent item;
  private final CompositeRenderer renderers;
  private final DefaultTableCellRenderer emptyRenderer;

  /**
   * Creates a new instance for the specified item.
   */
  public ItemCellRenderer(ComboBoxSpec spec, EditorEnvironment formatter) {
    renderers = new CompositeRenderer();

    Object renderer = spec.get(ComboBoxSpec.tableRendererKey);
    if ((renderer instanceof TableCellRenderer))
      renderers.add((TableCellRenderer) renderer);
    else
      renderers.add((TableCellRenderer) new ValueCellRenderer(spec, formatter));

    emptyRenderer = new DefaultTableCellRenderer();
    emptyRenderer.setText("");
    emptyRenderer.setIcon(null);
    // One shared empty label is used for blank items, showing no text or icon on the default
    // background.
    emptyRenderer.setBackground(ColorUtil.defaultBackground());

    new ItemRendererListener(spec, this);
  }

  @Override
  public DialogContent getContent() {
    return item;
  }

  @Override
  public void setContent(DialogContent item) {
    this.item = item;
    renderers.setContent(item);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    if (item != null && item.isBlank())
      return emptyRenderer;
    else
      return renderers.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }

  static CompositeRenderer getRenderers(ItemCellRenderer renderer) {
    return renderer.renderers;
  }
}
