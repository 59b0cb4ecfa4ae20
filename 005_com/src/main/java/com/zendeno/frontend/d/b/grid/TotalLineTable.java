/*
 * Shows one footer row of totals under another table. It shares the source table's column model
 * and takes it again on every columnModel property change of the source, so column widths and
 * order follow the source. Values and spans come from the source's SortableTableModel2, reached
 * either directly or through a TreeDataModel. The key column is drawn bold, all cells share one
 * background style, and mouse input and layout are suppressed.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.d.b.b.list.ListContentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Totalzeile, die auch Spaltenspannen (Cell Spans) anzeigen kann.
 */
public class TotalLineTable extends CellSpanTable {

  /**
   * LightOrDarkColor chooses between a light grey and the list's alternate row colour.
   */
  private static final Color backgroundColor = new LightOrDarkColor(new Color(245, 245, 245), ListContentView.ALTERNATE_ROW_COLOR);
  private static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 0, 0, 0);

  /**
   * One style object, given the footer background in the static block, is returned for every cell.
   */
  public static final CellStyle cellStyle = new CellStyle();

  static {
    cellStyle.setBackground(backgroundColor);
  }

  private BaseTablePanel<?, ?, ?> view;
  private JTable sourceTable;
  private TableUtils.LabelCellRenderer renderer;

  public TotalLineTable(BaseTablePanel<?, ?, ?> view, JTable sourceTable) {
    this.view = view;
    this.sourceTable = sourceTable;

    setTableHeader(null);
    setModel(new TotalLineModel());
    syncColumnModel();
    // Without this listener the footer would keep the old column model after the source table gets
    // a new one.
    sourceTable.addPropertyChangeListener("columnModel", e -> syncColumnModel()); //$NON-NLS-1$
    setGridColor(ThemeColors.gridColor);
    setFocusable(false);
    renderer = new BoldCellRenderer();
    setTableStyleProvider((t, row, col) -> cellStyle);
  }

  private void syncColumnModel() {
    setColumnModel(sourceTable.getColumnModel());
  }

  public JComponent createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(this, BorderLayout.CENTER);
    panel.setBorder(emptyBorder);

    return panel;
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    if (column == getSpanColumn()) {
      return renderer;
    }

    return super.getCellRenderer(row, column);
  }

  private int getSpanColumn() {
    // Asked of the panel's table model on each call, so the bold column follows the current key
    // column.
    return view.getTableModel().getKeyColumnIndex();
  }

  /**
   * Views können zwar Events sehen, reagieren aber nicht.
   */
  @Override
  protected void processMouseEvent(MouseEvent e) {
  }

  /**
   * Views können zwar Events sehen, reagieren aber nicht.
   */
  @Override
  protected void processMouseMotionEvent(MouseEvent e) {
  }

  /**
   * Left empty, so this table never resizes columns itself; widths stay as the shared column model
   * holds them.
   */
  @Override
  public void doLayout() {
  }

  private static class BoldCellRenderer extends TableUtils.LabelCellRenderer {
    private Font boldFont;

    private BoldCellRenderer() {
      super(2, true, true);

      // Derived once from the label's font, then applied after each superclass render call so it
      // replaces any font that call set.
      boldFont = getFont().deriveFont(Font.BOLD);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      setFont(boldFont);

      return this;
    }
  }

  private class TotalLineModel extends AbstractTableModel implements SpanModel {

    /**
     * Reused for every call; only its row and column span are changed, and the other fields keep
     * their constructor values.
     */
    private CellSpan spanCell = new CellSpan(0, 0, 1, 1);

    @Override
    public CellSpan getCellSpanAt(int row, int column) {
      // A column order above 1 becomes a span over that many columns, e.g. order 3 spans 3
      // columns; order 0 or 1 gives null, meaning no span.
      int i = getSourceModel().getColumnOrder(column);
      if (i > 1) {
        spanCell.setRow(row);
        spanCell.setColumnSpan(i);
        return spanCell;
      }

      return null;
    }

    @Override
    public boolean isCellSpanOn() {
      return true;
    }

    @Override
    public int getRowCount() {
      return 1;
    }

    @Override
    public int getColumnCount() {
      return getSourceModel().getColumnCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return getSourceModel().getTotalLineValue(columnIndex);
    }

    private SortableTableModel2 getSourceModel() {
      // The source model must be a TreeDataModel, whose wrapped model is used, or a
      // SortableTableModel2; otherwise a cast throws ClassCastException.
      TableModel m = sourceTable.getModel();
      if (m instanceof TreeTableModel) {
        return ((TreeDataModel) m).getModel();
      }
      return (SortableTableModel2) m;
    }

  }

}
