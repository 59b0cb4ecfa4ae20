// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows can open a child component (made by a {@link HierarchicalTableComponentFactory})
 * right below them, when the model is a {@link HierarchicalTableModel} that says the row has one.
 * A double click on a row, or a click in the margin of the hierarchical column, toggles it.
 */
public class HierarchicalTable extends SortableTable {
    private HierarchicalTableComponentFactory componentFactory;
    private final Map<Integer, Component> children = new HashMap<>();
    private final Map<Integer, Integer> baseHeights = new HashMap<>();
    private int hierarchicalColumn = 0;
    private boolean singleExpansion;
    private boolean rowAutoResizes = true;
    private boolean autoRefreshOnRowUpdate = true;
    private Color marginBackground;

    public HierarchicalTable() {
        super();
        init();
    }

    public HierarchicalTable(TableModel model) {
        super(model);
        init();
    }

    public HierarchicalTable(TableModel model, TableColumnModel columnModel) {
        super(model);
        setColumnModel(columnModel);
        init();
    }

    public HierarchicalTable(TableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel) {
        this(model, columnModel);
        setSelectionModel(selectionModel);
    }

    public HierarchicalTable(int numRows, int numColumns) {
        this(new javax.swing.table.DefaultTableModel(numRows, numColumns));
    }

    public HierarchicalTable(Object[][] rowData, Object[] columnNames) {
        this(new javax.swing.table.DefaultTableModel(rowData, columnNames));
    }

    public HierarchicalTable(Vector<? extends Vector<?>> rowData, Vector<?> columnNames) {
        this(new javax.swing.table.DefaultTableModel(rowData, columnNames));
    }

    private void init() {
        setSortable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int row = rowAtPoint(e.getPoint());
                if (row < 0) {
                    return;
                }
                int column = columnAtPoint(e.getPoint());
                Rectangle cell = getCellRect(row, column, false);
                boolean inMargin = convertColumnIndexToModel(column) == hierarchicalColumn && e.getX() < cell.x + 16;
                if (e.getClickCount() == 2 || (e.getClickCount() == 1 && inMargin)) {
                    if (isExpanded(row)) {
                        collapseRow(row);
                    } else {
                        expandRow(row);
                    }
                }
            }
        });
    }

    public void setComponentFactory(HierarchicalTableComponentFactory factory) {
        this.componentFactory = factory;
    }

    public HierarchicalTableComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public void setHierarchicalColumn(int column) {
        this.hierarchicalColumn = column;
    }

    public int getHierarchicalColumn() {
        return hierarchicalColumn;
    }

    /** Same as {@link #setHierarchicalColumn(int)}. */
    public void setExpandableColumn(int column) {
        setHierarchicalColumn(column);
    }

    public void setSingleExpansion(boolean singleExpansion) {
        this.singleExpansion = singleExpansion;
    }

    public boolean isSingleExpansion() {
        return singleExpansion;
    }

    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
    }

    public void setAutoRefreshOnRowUpdate(boolean autoRefresh) {
        this.autoRefreshOnRowUpdate = autoRefresh;
    }

    public Color getMarginBackground() {
        return marginBackground;
    }

    public void setMarginBackground(Color marginBackground) {
        this.marginBackground = marginBackground;
    }

    public boolean isExpanded(int row) {
        return children.containsKey(row);
    }

    public Component getChildComponentAt(int row) {
        return children.get(row);
    }

    private boolean canExpand(int row) {
        TableModel m = getModel();
        if (!(m instanceof HierarchicalTableModel) || row < 0 || row >= getRowCount()) {
            return false;
        }
        HierarchicalTableModel hm = (HierarchicalTableModel) m;
        int modelRow = getActualRowAt(row);
        return hm.hasChild(modelRow) && hm.isExpandable(modelRow);
    }

    /** Opens the child component of the row, if the model says it has one. */
    public void expandRow(int row) {
        if (isExpanded(row) || !canExpand(row) || componentFactory == null) {
            return;
        }
        if (singleExpansion) {
            collapseAllRows();
        }
        Object value = ((HierarchicalTableModel) getModel()).getChildValueAt(getActualRowAt(row));
        Component child = componentFactory.createChildComponent(this, value, row);
        if (child == null) {
            return;
        }
        children.put(row, child);
        baseHeights.put(row, getRowHeight(row));
        add(child);
        updateChildHeight(row);
    }

    /** Closes the child component of the row. */
    public void collapseRow(int row) {
        Component child = children.remove(row);
        if (child == null) {
            return;
        }
        remove(child);
        Integer base = baseHeights.remove(row);
        if (base != null && row < getRowCount()) {
            setRowHeight(row, base);
        }
        if (componentFactory != null) {
            componentFactory.destroyChildComponent(this, child, row);
        }
        revalidate();
        repaint();
    }

    public void collapseAllRows() {
        for (Integer row : new java.util.ArrayList<>(children.keySet())) {
            collapseRow(row);
        }
    }

    public void expandAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    /** Recreates the child component of an expanded row. */
    public void refreshRow(int row) {
        if (isExpanded(row)) {
            collapseRow(row);
            expandRow(row);
        }
    }

    private void updateChildHeight(int row) {
        Component child = children.get(row);
        Integer base = baseHeights.get(row);
        if (child == null || base == null) {
            return;
        }
        int h = rowAutoResizes ? child.getPreferredSize().height : Math.max(child.getPreferredSize().height, 100);
        setRowHeight(row, base + Math.max(1, h));
        revalidate();
        repaint();
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        if (baseHeights == null || children == null) {
            return r;
        }
        Integer base = baseHeights.get(row);
        if (base != null && children.containsKey(row)) {
            r.height = Math.min(r.height, base);
        }
        return r;
    }

    @Override
    public void doLayout() {
        super.doLayout();
        for (Map.Entry<Integer, Component> e : children.entrySet()) {
            int row = e.getKey();
            if (row >= getRowCount()) {
                continue;
            }
            Rectangle full = super.getCellRect(row, 0, true);
            int base = baseHeights.getOrDefault(row, getRowHeight());
            e.getValue().setBounds(16, full.y + base, Math.max(0, getWidth() - 16), Math.max(0, full.height - base));
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (children != null && !children.isEmpty()) {
            boolean structural = e.getType() != TableModelEvent.UPDATE || e.getFirstRow() == TableModelEvent.HEADER_ROW
                    || e.getLastRow() == Integer.MAX_VALUE;
            if (structural) {
                collapseAllRows();
            } else if (autoRefreshOnRowUpdate) {
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                    refreshRow(row);
                }
            }
        }
        super.tableChanged(e);
    }
}
