/*
 * Headerless, non-focusable single-row table that shares the source table's column model, so its
 * columns take the same widths and order as the source columns. Its row comes from a
 * SpanTableModel reading the source's data, and each cell gets the one shared striped CellStyle
 * through SpanStyleProvider. The column the data model reports as its span column is drawn with a
 * BoldRenderer. Mouse input and layout are suppressed, so column sizing comes only from the shared
 * column model.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.StyledCellRenderer;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.CellStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class SpanningTable extends CellSpanTable {
    private static final Color stripeColor = new Color(245, 245, 245);
    private static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 0, 0, 0);
    /**
     * Public and static so SpanStyleProvider can return this same instance for every cell; the
     * static block sets its stripe background once.
     */
    public static final CellStyle cellStyle = new CellStyle();
    static {
        cellStyle.setBackground(stripeColor);
    }
    private TableMonitorPanel dataSource;
    private StyledCellRenderer highlightRenderer;
    /**
     * Package-visible so SpanTableModel can read the source table's model.
     */
    JTable sourceTable;

    public SpanningTable(TableMonitorPanel dataSource, JTable sourceTable) {
        this.dataSource = dataSource;
        this.sourceTable = sourceTable;

        setTableHeader(null);
        setModel(new SpanTableModel(this));
        setColumnModel(sourceTable.getColumnModel());
        setGridColor(UIManager.getColor("control"));
        setFocusable(false);

        highlightRenderer = new BoldRenderer();

        setTableStyleProvider(new SpanStyleProvider(this));
    }

    /**
     * The wrapper adds a 3-pixel empty gap above the table.
     */
    public JComponent createWrappedPanel() {
        JPanel retVal = new JPanel(new BorderLayout());
        retVal.add(this, BorderLayout.CENTER);
        retVal.setBorder(emptyBorder);
        return retVal;
    }

    protected void processMouseEvent(MouseEvent e) {
        // mouse events are ignored
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        // mouse motion events are ignored
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        if (column == getHighlightColumn()) {
            return highlightRenderer;
        }

        return super.getCellRenderer(row, column);
    }

    /**
     * -1 matches no column index, so when the model is not a RowSource every column keeps the
     * default renderer.
     */
    private int getHighlightColumn() {
        MonitorTableModel model = dataSource.getDataModel();

        if (model instanceof RowSource) {
            return ((RowSource)model).getSpanColumn();
        }

        return -1;
    }

    public void doLayout() {
        // the layout is left unchanged
    }
}
