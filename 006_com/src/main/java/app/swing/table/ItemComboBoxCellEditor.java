/*
 * Edits an item's value with a combo box filled from the spec's options, drawing entries through a
 * CompositeRenderer and, optionally, notifying an ItemListener from the spec. Before each edit,
 * refreshOptions reloads the options, listener and renderer from the current DialogContent, so
 * setContent should be called before editing. DefaultCellEditor then selects the table value in
 * the refreshed combo.
 */
package app.swing.table;

import java.awt.Component;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;

/**
 * Default combo-box editor for items.
 */
class ItemComboBoxCellEditor extends DefaultCellEditor implements ContentHolder {
  private DialogContent item;
  private Object[] options;
  private ItemListener itemListener;
  private final CompositeRenderer renderers;

  /**
   * Creates a new instance for the specified item.
   */
  public ItemComboBoxCellEditor(ComboBoxSpec model, EditorEnvironment formatter) {
    this(model, model.getOptions(), formatter);
  }

  /**
   * Creates a new instance for the specified item with the specified combo-box options.
   */
  protected ItemComboBoxCellEditor(CellSpec model, Object[] options, EditorEnvironment formatter) {
    super(new JComboBox());

    JComboBox combo = (JComboBox) getComponent();

    TableEditorFactory.replaceAquaEditor(combo);

    if (options != null) {
      for (int i = 0; i < options.length; ++i)
        combo.addItem(options[i]);
    }

    renderers = new CompositeRenderer();
    combo.setRenderer(renderers);

    // Remove the borders of the combo-box child components.
    for (int i = 0; i < combo.getComponentCount(); ++i) {
      Component comp = combo.getComponent(i);
      if (comp instanceof JComponent)
        ((JComponent) comp).setBorder(BorderFactory.createEmptyBorder());
    }

    // A ListCellRenderer under tableRendererKey draws the entries; otherwise a ValueCellRenderer
    // formats them with the environment.
    Object renderer = model.get(ComboBoxSpec.tableRendererKey);
    if ((renderer instanceof ListCellRenderer))
      renderers.add((ListCellRenderer) renderer);
    else
      renderers.add((ListCellRenderer) new ValueCellRenderer(model, formatter));

    // The listener is kept in a field so that refreshOptions can detach it before attaching a new
    // one.
    Object itemListener = model.get(ComboBoxSpec.itemListenerKey);
    if ((itemListener instanceof ItemListener)) {
      this.itemListener = (ItemListener) itemListener;
      combo.addItemListener(this.itemListener);
    }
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
  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column) {
    // Runs first so that the superclass selects the cell value among the current options.
    refreshOptions();
    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
  }

  /**
   * Does nothing unless the content is an OptionsSpec; the listener and renderer steps also
   * require the content to have an editor, whose spec is cast to ComboBoxSpec.
   */
  private void refreshOptions() {
    if (item == null || !(item instanceof OptionsSpec))
      return;

    JComboBox combo = (JComboBox) getComponent();
    Object[] newOptions = ((OptionsSpec) item).getOptions();

    if (Objects.sameValue(options, newOptions)) {
      combo.removeAllItems();

      if (newOptions != null) {
        for (int i = 0; i < newOptions.length; ++i)
          combo.addItem(newOptions[i]);
      }

      // Remembers the array last loaded so that the next refresh can compare against it.
      options = newOptions;
    }

    if (!item.hasEditor())
      return;

    ComboBoxSpec model = (ComboBoxSpec) item.getSpec();

    Object newItemListener = model.get(ComboBoxSpec.itemListenerKey);
    if ((newItemListener instanceof ItemListener)
        && Objects.sameValue(itemListener, newItemListener)) {
      // The old listener is removed before the new one is added, so only one spec listener is
      // attached at a time.
      combo.removeItemListener(itemListener);

      itemListener = (ItemListener) newItemListener;
      combo.addItemListener(itemListener);
    }

    Object newRenderer = model.get(ComboBoxSpec.tableRendererKey);
    if (newRenderer instanceof ListCellRenderer) {
      ListCellRenderer oldRenderer = combo.getRenderer();
      if (Objects.sameValue(oldRenderer, newRenderer))
        combo.setRenderer((ListCellRenderer) newRenderer);
    }
  }
}
