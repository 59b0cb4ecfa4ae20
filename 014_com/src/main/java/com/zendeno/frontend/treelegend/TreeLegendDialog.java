/*
 * Non-modal dialog that shows a TreeLegend as a grouped, read-only property table, with a
 * description panel for the selected entry. createContent uses descriptionPanel, which initTable
 * creates. refresh rebuilds the table model only when a different legend instance arrives, and on
 * every call it passes the highlighted values to the model. After each rebuild, updateColumnWidth
 * fixes the icon column to the width of its widest cell.
 */
package com.zendeno.frontend.treelegend;

import com.welneria.framework.gui.WindowState;
import com.welneria.framework.gui.grid.ExtPropertyTable;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.Property;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class TreeLegendDialog extends DialogHolder {
  private static final int PREFERRED_WIDTH = 400;
  private static final int PREFERRED_HEIGHT = 600;

  private ExtPropertyTable table;
  private TreeLegend legend;
  private LegendDescriptionPanel descriptionPanel;

  public TreeLegendDialog(ProfilerWindow window) {
    super(window);
    initTable();
    createDialog();
    initButtons();
  }

  @Override
  protected JComponent createContent() {
    JPanel content = new JPanel();
    // A single growing column: the description panel fills the growing first row and the hint
    // label sits in the second.
    content.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
    content.add(descriptionPanel, "grow");

    JLabel hint = new JLabel("This dialog is non-modal");
    hint.setEnabled(false);
    content.add(hint);
    return content;
  }

  @Override
  protected String getTitle() {
    return "Tree Legend";
  }

  @Override
  protected int getPreferredWidth() {
    return PREFERRED_WIDTH;
  }

  @Override
  protected int getPreferredHeight() {
    return PREFERRED_HEIGHT;
  }

  @Override
  protected String getHelpId() {
    return "TreeLegendDialog";
  }

  @Override
  protected WindowState.PlacementMode getSizePolicy() {
    return WindowState.PlacementMode.OFFSET;
  }

  private void initTable() {
    // This String renderer ignores setEnabled, so legend cells keep their normal look; it is
    // registered only for LegendRow.EDITOR_CONTEXT.
    CellRendererManager.registerRenderer(String.class, new DefaultTableCellRenderer() {
      @Override
      public void setEnabled(boolean enabled) {
        // ignore
      }
    }, LegendRow.EDITOR_CONTEXT);

    table = new ExtPropertyTable(false);
    descriptionPanel = new LegendDescriptionPanel(table);
  }

  private void initButtons() {
    // Both buttons are hidden, and the dialog is non-modal so other windows stay usable while it
    // is open.
    setModal(false);
    getOkButton().setText("Close");
    getCancelButton().setVisible(false);
    getOkButton().setVisible(false);
  }

  public void refresh(TreeLegend l, Set<Object> highlighted) {
    // Legends are compared by identity, so passing the same instance after its sections change
    // keeps the old rows and updates only the highlighting.
    boolean changed = legend != l;
    if (changed) {
      List<LegendRow> rows = new ArrayList<>();
      if (l != null) {
        for (LegendSection section : l.getSections()) {
          List<LegendRow> sectionRows = new ArrayList<>();
          for (LegendEntry entry : section.getEntries()) {
            sectionRows.add(new LegendRow(entry, section));
          }
          // Sorting each section on its own keeps the sections in legend order and orders the
          // entries inside each one by LegendEntry order.
          Collections.sort(sectionRows);
          rows.addAll(sectionRows);
        }
      }

      LegendTableModel newModel = new LegendTableModel(rows);
      table.setModel(newModel);
      table.expandAll();
      updateColumnWidth();
      legend = l;
    }

    if (l != null) {
      LegendTableModel model = (LegendTableModel) table.getModel();
      model.setHighlighted(highlighted);
      if (!changed) {
        // A newly set model needs no event; a reused model needs this one so the new highlight
        // styles get repainted.
        model.fireTableDataChanged();
      }
    }
  }

  private void updateColumnWidth() {
    TableColumn col = table.getColumnModel().getColumn(0);
    col.setCellRenderer(new IconCellRenderer());

    // Measures the rendered preferred width of every non-category cell in column 0, adds 8 pixels
    // and enforces a floor of 70. For example, a widest icon cell of 16 gives 24, which is raised
    // to 70.
    int width = 0;
    int rowCount = table.getModel().getRowCount();
    for (int row=0; row < rowCount; row++) {
      TableCellRenderer renderer = table.getCellRenderer(row, 0);
      Property prop = (Property) table.getRowAt(row);
      if (!prop.isCategoryRow()) {
        width = Math.max(renderer.getTableCellRendererComponent(table, prop.getValueAt(0), false, false, row, 0).getPreferredSize().width, width);
      }
    }
    width += 8;
    width = Math.max(width, 70);

    // Equal minimum and maximum widths pin the column to this width.
    col.setPreferredWidth(width);
    col.setWidth(width);
    col.setMinWidth(width);
    col.setMaxWidth(width);
  }

  /**
   * Renders an icon centred with no text, and any other value as leading-aligned text.
   */
  private static class IconCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (value instanceof Icon) {
        label.setIcon((Icon) value);
        label.setText(null);
        label.setHorizontalAlignment(JLabel.CENTER);
      } else {
        // the renderer is reused, so clear an icon from a previous cell
        setIcon(null);
        label.setHorizontalAlignment(JLabel.LEADING);
      }
      return label;
    }
  }
}
