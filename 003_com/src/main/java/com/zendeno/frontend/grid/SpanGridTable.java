/*
 * Shows a one-row strip of column totals that shares the main table's column model, so column
 * widths and order follow that table, and it re-syncs whenever that table's columnModel property
 * changes. Values come from the main model's totals through an inner span model, which widens a
 * cell when the model's sort priority for that column is above 1. The cell in the sort column uses
 * a bold renderer. In paged mode that renderer carries an info icon, and hovering over the icon
 * shows the owner's empty message as a tooltip. The header, focus and every kind of selection are
 * turned off, and all cells get one shared style.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.Borders;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.LookAndFeelUpdates;
import com.welneria.framework.gui.StyledRenderers.StyledCellRenderer;
import com.welneria.framework.gui.UiDefaults;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.selectablelist.DraggableList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SpanGridTable extends CellSpanTable {

    private static final Color BACKGROUND = new LightOrDarkColor(new Color(245, 245, 245), DraggableList.STRIPE_COLOR);
    private static final Border PANEL_BORDER = Borders.createBorder(3, 0, 0, 0);
    public static final CellStyle CELL_STYLE = new CellStyle();

    static {
        // The shared style is mutable and public, so any change to it affects every instance.
        CELL_STYLE.setBackground(BACKGROUND);
    }

    private AbstractTableView<?, ?, ?> owner;
    private JTable mainTable;
    private StyledCellRenderer headerRenderer;

    public SpanGridTable(AbstractTableView<?, ?, ?> owner, JTable mainTable) {
        this.owner = owner;
        this.mainTable = mainTable;

        setTableHeader(null);
        setBackground(BACKGROUND);
        setModel(new SpanTableModel());
        // Installing a model can rebuild columns when auto-creation is on, so the main table's
        // column model is shared only after setModel.
        syncColumnModel();
        mainTable.addPropertyChangeListener("columnModel", event -> syncColumnModel());

        setGridColor(UiDefaults.getGridColor());
        setFocusable(false);
        // headerRenderer and the row height are set only in createHeaderRenderer, which is the
        // method handed to this registration.
        LookAndFeelUpdates.register(this, SpanGridTable::createHeaderRenderer);
        setTableStyleProvider((table, rowIndex, columnIndex) -> CELL_STYLE);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (owner.isPaged()) {
            Point point = event.getPoint();
            int rowAtPoint = rowAtPoint(point);
            int columnAtPoint = columnAtPoint(point);
            if(rowAtPoint == 0 && columnAtPoint == 0) {
                // the icon is drawn right after the text of the first cell
                FontMetrics fontMetrics = getFontMetrics(headerRenderer.getFont());
                // The hit area runs from the text width plus the icon-text gap to that point plus
                // the icon width, measured from the table's left edge. With text 60 wide, a gap of
                // 4 and a 16-wide icon, the tooltip shows for x between 64 and 80. The text
                // measured is whatever the renderer last painted.
                int start = fontMetrics.stringWidth(headerRenderer.getText()) + headerRenderer.getIconTextGap();
                boolean imageHovered = point.x > start && point.x < start + headerRenderer.getIcon().getIconWidth();
                if(imageHovered) {
                    return owner.getEmptyMessage();
                }
            }
        }
        return super.getToolTipText(event);
    }

    private void createHeaderRenderer() {
        headerRenderer = new BoldHeaderRenderer() {
            @Override
            protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
                if(owner.isPaged()) {
                    setIcon(Icons.INFO);
                    setHorizontalTextPosition(SwingConstants.LEADING);
                }
            }
        };
        setRowHeight(UiDefaults.getTableRowHeight());
    }

    private void syncColumnModel() {
        setColumnModel(mainTable.getColumnModel());
    }

    public JComponent createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this, BorderLayout.CENTER);
        panel.setBorder(PANEL_BORDER);
        return panel;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // The sort column index comes from the main table's model on every call, so the bold cell
        // moves when the sort changes.
        if (column == getSpanColumn()) {
            return headerRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    private int getSpanColumn() {
        return owner.getTableModel().getSortColumn();
    }

    /**
     * Left empty so this table never resizes columns on its own; the column model is shared, so a
     * resize here would also change the main table.
     */
    @Override
    public void doLayout() {
    }

    private class SpanTableModel extends AbstractTableModel implements SpanModel {

        // a single span instance is reused for every query
        private CellSpan spanCell = new CellSpan(0, 0, 1, 1);

        /**
         * The same CellSpan object is mutated and returned on each call, so a caller must read it
         * before making another query. A priority of 3 at row 0, for example, yields a span three
         * columns wide, and a priority of 1 or less yields null.
         */
        public CellSpan getCellSpanAt(int row, int column) {
            int span = getSourceModel().getSortPriority(column);
            if (span > 1) {
                spanCell.setRow(row);
                spanCell.setColumnSpan(span);
                return spanCell;
            } else {
                return null;
            }
        }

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
            return getSourceModel().getTotalValueAt(columnIndex);
        }

        /**
         * A tree model must be a SpanTreeTableModel and is read through its flat model; any other
         * model must be a ColumnTableModel, or the cast fails.
         */
        private ColumnTableModel getSourceModel() {
            TableModel model = mainTable.getModel();
            if (model instanceof TreeTableModel) {
                return ((SpanTreeTableModel) model).getFlatModel();
            } else {
                return (ColumnTableModel) model;
            }
        }
    }

    private static class BoldHeaderRenderer extends StyledCellRenderer {
        /**
         * Derived once from the font the renderer has at construction, so later font changes on
         * this instance are not picked up.
         */
        private Font boldFont = getFont().deriveFont(Font.BOLD);

        private BoldHeaderRenderer() {
            super(SwingConstants.LEFT, true, true);
        }

        @Override
        protected void prepareLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.prepareLabel(table, value, isSelected, hasFocus, row, column);
            // Set after super.prepareLabel so that the bold font overrides any font the base
            // preparation applies.
            setFont(boldFont);
        }
    }
}
