// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.jidesoft.validation.TableValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table that shows the rows of a {@link TreeTableModel}: the expandable column is drawn with
 * the level indentation and an expand/collapse handle; a click on the handle, a double click on
 * the row, or the Left/Right (and -/+) keys collapse and expand rows.
 */
public class TreeTable extends SortableTable {
    private int indent = 16;
    private int expandableColumn = 0;
    private boolean expandIconVisible = true;
    private boolean showsRootHandles = true;
    private boolean showTreeLines = false;
    private boolean respectRenderPreferredHeight = false;
    private Color treeLineColor;
    private boolean expandable = true;
    private final Map<TableCellRenderer, TreeTableCellRenderer> wrappers = new HashMap<>();
    private final List<Validator> validators = new ArrayList<>();
    private boolean doubleClickEnabled = true;
    private boolean selectRowWhenToggling = true;
    private Icon expandedIcon;
    private TableCellRenderer treeCellRenderer;
    private Icon collapsedIcon;

    /** Key action of a tree table: Right/+ expand, Left/- collapse or go to the parent, else the wrapped action. */
    public static class TreeTableAction extends AbstractAction {
        protected Action _action;
        protected KeyStroke _keyStroke;

        public TreeTableAction(Action action, KeyStroke keyStroke) {
            _action = action;
            _keyStroke = keyStroke;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source instanceof TreeTable) {
                TreeTable table = (TreeTable) source;
                if (!table.isEditing() && table.isExpandable() && _keyStroke != null) {
                    switch (_keyStroke.getKeyCode()) {
                        case KeyEvent.VK_RIGHT:
                        case KeyEvent.VK_ADD:
                            if (expandSelectedRow(table, true, true)) {
                                return;
                            }
                            break;
                        case KeyEvent.VK_LEFT:
                        case KeyEvent.VK_SUBTRACT:
                            if (expandSelectedRow(table, false, true) || selectParent(table)) {
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (_action != null) {
                _action.actionPerformed(e);
            }
        }

        /**
         * Expands (or collapses) the lead selected row if it can change; answers whether it did.
         * With checkColumn the lead column must be the expandable column.
         */
        protected boolean expandSelectedRow(TreeTable table, boolean expand, boolean checkColumn) {
            int row = table.getSelectionModel().getLeadSelectionIndex();
            if (row < 0 || row >= table.getRowCount()) {
                return false;
            }
            if (checkColumn) {
                int column = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
                CellSpan span = table.getCellSpanAt(row, column);
                int first = span != null ? span.getColumn() : column;
                int last = span != null ? first + span.getColumnSpan() - 1 : column;
                int ec = table.getExpandableColumnViewIndex();
                if (column >= 0 && (ec < first || ec > last)) {
                    return false;
                }
            }
            Row r = table.getRowAt(row);
            if (!(r instanceof Expandable)) {
                return false;
            }
            Expandable e = (Expandable) r;
            if (!e.isExpandable() || !e.hasChildren() || e.isExpanded() == expand) {
                return false;
            }
            table.expandRow(row, expand);
            return true;
        }

        private boolean selectParent(TreeTable table) {
            int row = table.getSelectionModel().getLeadSelectionIndex();
            Row r = table.getRowAt(row);
            if (r == null || !(r.getParent() instanceof Row)) {
                return false;
            }
            table.setSelectedRow((Row) r.getParent());
            return true;
        }
    }

    public TreeTable() {
        super();
        initTreeTable();
    }

    public TreeTable(TableModel model) {
        super(model);
        initTreeTable();
    }

    private void initTreeTable() {
        setShowGrid(false);
        setSortable(false);
        int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        replaceAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), condition);
        replaceAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), condition);
        replaceAction(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), condition);
        replaceAction(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), condition);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouseEvent(e);
            }
        });
    }

    /** A press on a row's handle toggles it, as does a double click on a row that cannot be edited. */
    protected void handleMouseEvent(MouseEvent e) {
        if (e.getID() != MouseEvent.MOUSE_PRESSED || !SwingUtilities.isLeftMouseButton(e) || !isExpandable()) {
            return;
        }
        int row = originalRowAtPoint(e.getPoint());
        int column = originalColumnAtPoint(e.getPoint());
        if (row < 0) {
            return;
        }
        if (e.getClickCount() == 1 && isOnHandle(row, column, e.getPoint())) {
            toggleRow(row);
            e.consume();
        } else if (e.getClickCount() == 2 && doubleClickEnabled && !isCellEditable(row, column)) {
            toggleRow(row);
        }
    }

    /** Makes the keystroke's action a {@link #createDelegateAction} wrapping the table's own action. */
    protected void replaceAction(KeyStroke keyStroke, int keyStrokeCondition) {
        Object key = getInputMap(keyStrokeCondition).get(keyStroke);
        if (key != null) {
            Action action = getActionMap().get(key);
            getActionMap().put(key, createDelegateAction(action, keyStroke));
        } else {
            registerKeyboardAction(createDelegateAction(null, keyStroke), keyStroke, keyStrokeCondition);
        }
    }

    protected Action createDelegateAction(Action action, KeyStroke keyStroke) {
        return new TreeTableAction(action, keyStroke);
    }

    private boolean isOnHandle(int row, int column, Point p) {
        if (column != getExpandableColumnViewIndex()) {
            return false;
        }
        Row r = getRowAt(row);
        if (!(r instanceof Expandable) || !((Expandable) r).hasChildren()) {
            return false;
        }
        Rectangle cell = getOriginalCellRect(row, column, false);
        int level = Math.max(0, r.getLevel());
        int start = cell.x + level * getIndent();
        return p.x >= start && p.x < start + 16 + 2;
    }

    private boolean toggleRow(int row) {
        Row r = getRowAt(row);
        if (r instanceof Expandable && ((Expandable) r).hasChildren()) {
            expandRow(row, !((Expandable) r).isExpanded());
            if (selectRowWhenToggling) {
                int index = getRowIndex(r);
                if (index >= 0) {
                    getSelectionModel().setSelectionInterval(index, index);
                }
            }
            return true;
        }
        return false;
    }

    /** Expands the row if it is collapsed, else collapses it; false if the row has nothing to toggle. */
    public boolean toggleRow(Row row) {
        int index = getRowIndex(row);
        return index >= 0 && toggleRow(index);
    }

    /** Collapses every expanded row, from the last row up. */
    public void collapseAll() {
        for (int i = getRowCount() - 1; i >= 0; i--) {
            expandRow(i, false);
        }
    }

    /** The model below any sorting or filtering wrappers. */
    public TableModel getTreeTableModel() {
        TableModel m = getModel();
        while (m instanceof IndexedRowTableModelWrapper) {
            m = ((IndexedRowTableModelWrapper) m).getActualModel();
        }
        return m;
    }

    public boolean isDoubleClickEnabled() {
        return doubleClickEnabled;
    }

    /** Whether a double click on a row expands or collapses it. */
    public void setDoubleClickEnabled(boolean doubleClickEnabled) {
        this.doubleClickEnabled = doubleClickEnabled;
    }

    public boolean isSelectRowWhenToggling() {
        return selectRowWhenToggling;
    }

    /** Whether a row that is expanded or collapsed with the mouse also becomes selected. */
    public void setSelectRowWhenToggling(boolean selectRowWhenToggling) {
        this.selectRowWhenToggling = selectRowWhenToggling;
    }

    public void addTreeExpansionListener(TreeExpansionListener l) {
        listenerList.add(TreeExpansionListener.class, l);
    }

    public void removeTreeExpansionListener(TreeExpansionListener l) {
        listenerList.remove(TreeExpansionListener.class, l);
    }

    private void fireExpansion(Row row, boolean expanded) {
        List<Object> path = new ArrayList<>();
        for (Object n = row; n != null; n = ((Node) n).getParent()) {
            path.add(0, n);
            if (!(n instanceof Node)) {
                break;
            }
        }
        TreeExpansionEvent event = new TreeExpansionEvent(this, new TreePath(path.toArray()));
        for (TreeExpansionListener l : listenerList.getListeners(TreeExpansionListener.class)) {
            if (expanded) {
                l.treeExpanded(event);
            } else {
                l.treeCollapsed(event);
            }
        }
    }

    /** Adds a validator that checks each edited value before it is stored. */
    public void addValidator(Validator validator) {
        if (validator != null) {
            validators.add(validator);
        }
    }

    public void removeValidator(Validator validator) {
        validators.remove(validator);
    }

    /**
     * Stores the edited value unless a validator rejects it; then the editor stays open and an
     * {@link EditingNotStoppedException} is thrown.
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        if (!validators.isEmpty() && getCellEditor() != null) {
            int row = getEditingRow();
            int column = getEditingColumn();
            Object oldValue = getValueAt(row, column);
            Object newValue = getCellEditor().getCellEditorValue();
            TableValidationObject vo = new TableValidationObject(this, oldValue, newValue, row, column);
            for (Validator v : validators) {
                ValidationResult result = v.validating(vo);
                if (result != null && !result.isValid()) {
                    throw new EditingNotStoppedException(result.getMessage());
                }
            }
        }
        super.editingStopped(e);
    }

    /** The tree row shown at the view row (looking through wrapping models), or null. */
    public Row getRowAt(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            return null;
        }
        return TreeTableUtils.getRow(getModel(), rowIndex);
    }

    /** The view row that shows the given tree row, or -1 if it is hidden. */
    public int getRowIndex(Row row) {
        if (row == null) {
            return -1;
        }
        TableModel m = getModel();
        if (m instanceof ITreeTableModel) {
            return ((ITreeTableModel<?>) m).getRowIndex(row);
        }
        for (int i = 0; i < getRowCount(); i++) {
            if (getRowAt(i) == row) {
                return i;
            }
        }
        return -1;
    }

    /** Expands or collapses the row at the view index, keeping the selection on it. */
    public void expandRow(int rowIndex, boolean expand) {
        Row r = getRowAt(rowIndex);
        if (!(r instanceof Expandable)) {
            return;
        }
        boolean wasSelected = isRowSelected(rowIndex);
        boolean changed = ((Expandable) r).isExpanded() != expand;
        ((Expandable) r).setExpanded(expand);
        if (changed) {
            fireExpansion(r, expand);
        }
        int newIndex = getRowIndex(r);
        if (wasSelected && newIndex >= 0) {
            getSelectionModel().addSelectionInterval(newIndex, newIndex);
        }
    }

    /** Selects the given row (expanding its ancestors) and scrolls to it. */
    public void setSelectedRow(Row row) {
        if (row == null) {
            clearSelection();
            return;
        }
        for (Expandable p = row.getParent(); p != null; p = p.getParent()) {
            if (!p.isExpanded()) {
                p.setExpanded(true);
            }
        }
        int index = getRowIndex(row);
        if (index >= 0) {
            ListSelectionModel sm = getSelectionModel();
            sm.setSelectionInterval(index, index);
            scrollRectToVisible(getCellRect(index, 0, true));
        }
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
        repaint();
    }

    /** The model index of the column that shows the tree. */
    public int getExpandableColumn() {
        return expandableColumn;
    }

    public void setExpandableColumn(int expandableColumn) {
        this.expandableColumn = expandableColumn;
        repaint();
    }

    public int getExpandableColumnViewIndex() {
        return expandableColumn < 0 ? 0 : convertColumnIndexToView(expandableColumn);
    }

    public boolean isExpandIconVisible() {
        return expandIconVisible;
    }

    public void setExpandIconVisible(boolean expandIconVisible) {
        this.expandIconVisible = expandIconVisible;
    }

    public boolean getShowsRootHandles() {
        return showsRootHandles;
    }

    public void setShowsRootHandles(boolean showsRootHandles) {
        this.showsRootHandles = showsRootHandles;
    }

    public boolean isShowTreeLines() {
        return showTreeLines;
    }

    public void setShowTreeLines(boolean showTreeLines) {
        this.showTreeLines = showTreeLines;
    }

    public boolean isRespectRenderPreferredHeight() {
        return respectRenderPreferredHeight;
    }

    public Color getTreeLineColor() {
        if (treeLineColor != null) {
            return treeLineColor;
        }
        Color c = UIManager.getColor("Tree.hash");
        return c != null ? c : Color.LIGHT_GRAY;
    }

    public void setTreeLineColor(Color treeLineColor) {
        this.treeLineColor = treeLineColor;
    }

    public Icon getExpandedIcon() {
        return expandedIcon != null ? expandedIcon : UIManager.getIcon("Tree.expandedIcon");
    }

    public Icon getCollapsedIcon() {
        return collapsedIcon != null ? collapsedIcon : UIManager.getIcon("Tree.collapsedIcon");
    }

    public void setExpandedIcon(Icon expandedIcon) {
        this.expandedIcon = expandedIcon;
    }

    public void setCollapsedIcon(Icon collapsedIcon) {
        this.collapsedIcon = collapsedIcon;
    }

    public Icon getExpandedIcon(int row) {
        return getExpandedIcon();
    }

    public Icon getCollapsedIcon(int row) {
        return getCollapsedIcon();
    }

    /** Whether the handle is drawn for the row: it must have children. */
    public boolean shouldDisplayExpandIcon(Row row) {
        return expandIconVisible && row instanceof Expandable && ((Expandable) row).hasChildren();
    }

    /** Whether the vertical tree line of the given level is painted. */
    public boolean shouldPaintVerticalLeg(int level) {
        return showTreeLines;
    }

    /** Whether the horizontal tree line of the given row is painted. */
    public boolean shouldPaintHorizontalLeg(int row) {
        return showTreeLines;
    }

    /** Y offset inside a row of the given height where the horizontal tree line is drawn. */
    public int getHorizontalLegPosition(int rowHeight) {
        return rowHeight / 2;
    }

    /** Y offset inside a row of the given height where a vertical tree line starts. */
    public int getVerticalLineStartPosition(int rowHeight) {
        return rowHeight / 2 + 4;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer renderer = super.getCellRenderer(row, column);
        if (column != getExpandableColumnViewIndex() || renderer instanceof TreeTableCellRenderer) {
            return renderer;
        }
        if (treeCellRenderer == null) {
            treeCellRenderer = createCellRenderer();
        }
        if (treeCellRenderer != null) {
            return treeCellRenderer;
        }
        return wrappers.computeIfAbsent(renderer, TreeTableCellRenderer::new);
    }

    /**
     * The renderer of the expandable column; null (the default) wraps each column renderer so
     * that it is drawn with the level indentation and the handle.
     */
    protected TableCellRenderer createCellRenderer() {
        return null;
    }
}
