/*
 * Abstract panel that shows a list of EnumRow items in a tree table and keeps its action states,
 * its selection and its cell edits in step with that table. createListPanel builds the table,
 * attaches a validator and builds a fresh model, and initModel does that model rebuild again every
 * time setRows is called. Removing, moving and inserting rows go through the model and then
 * rebuild the selection from the rows' new view indices. Cell edits, validation results and the
 * queue of pending empty columns share the lastValid and lastEdited fields, which finishRowEdit
 * and editNextPendingCell read. Subclasses supply the columns and may override the empty hooks for
 * removed, moved or selected rows.
 */
package com.welneria.framework.gui.grid.table;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.listeditor.ListEditorPanel;
import com.welneria.framework.gui.property2.EnhancedPropertyTable;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.render.HeaderRenderer;
import com.welneria.framework.gui.undo.BasePanel;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.validation.TableValidationObject;
import com.jidesoft.validation.ValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractGridPanel<E extends EnumRow> extends ListEditorPanel<E> implements ColumnConfig.InstanceFactory, ListSelectionListener {

    
    static {
        // Runs once, when the class is loaded, so the JIDE default editors and renderers are
        // registered before any table of this panel is built.
        CellEditorManager.initDefaultEditor();
        CellRendererManager.initDefaultRenderer();
    }
    
    /**
     * Chooses how editCell treats the queue of pending empty columns: KEEP keeps the queue, NONE
     * and ALL_EMPTY clear it first, and only ALL_EMPTY refills it.
     */
    public static enum EditMode {
        NONE, ALL_EMPTY, KEEP;
    }
    
    private static final int DEFAULT_MAX_ROWS = 50;
    private static final Dimension ZERO_SIZE = new Dimension(0, 0);

    /**
     * Created in createListPanel before initModel, because applyColumnSettings refreshes it every
     * time the model is rebuilt.
     */
    private HeaderRenderer headerRenderer;
    private ConfigTreeTable table;
    private ConfigTableModel model;
    /**
     * Holds the result of the most recent validation. editCell sets it to false for a focusable
     * edit, so a row counts as valid only after the validator has accepted a value.
     */
    private boolean lastValid;
    /**
     * Row last opened for a focusable edit. finishRowEdit compares it by identity with the single
     * selected row.
     */
    private E lastEdited;
    
    /**
     * Despite its name, this holds column indices still to be edited in the current row.
     * editNextPendingCell pops them from the top.
     */
    private Stack<Integer> pendingEmptyRows = new Stack<Integer>();

    public AbstractGridPanel(Component owner) {
        super(owner);
    }

    public abstract ColumnDef[] getColumns();
    
    protected ConfigTableModel createTableModel() {
        return new ConfigTableModel(this);
    }

    /**
     * Replaces the table's model with a new one and then reapplies the column settings, because
     * the column configuration is bound to the model that is currently set.
     */
    protected void initModel() {
        model = createTableModel();
        table.setModel(model);
        applyColumnSettings();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        table.getTableHeader().setEnabled(enabled);
        updateActionStates();
    }
    
    public boolean canAddRow() {
        return false;
    }

    @Override
    public JComponent getListComponent() {
        return table;
    }

    public void finishEditing() {
        table.commitEditing();
    }

    @Override
    public boolean isActionsActive() {
        return commitCellEdit();
    }

    @Override
    public void onEditAction() {
        // isActionsActive has already tried to commit the edit. finishEditing then runs only when
        // that worked and the delete menu is in use.
        if (isActionsActive() && usesDeleteMenu()) {
            finishEditing();
        }
        super.onEditAction();
    }

    @Override
    public void onItemsChanged(boolean refresh) {
        // Subclasses see the current selection through onRowsSelected before the superclass
        // handles the change.
        List<E> selectedRows = getSelectedRows();
        onRowsSelected(selectedRows, refresh);
        super.onItemsChanged(refresh);
    }
    
    protected void onRowsSelected(List<E> selectedRows, boolean refresh) {}

    public E getSelectedRow2() {
        // Returns null unless exactly one row is selected, for example when the selection is empty
        // or holds two rows.
        int[] sel = getSelectedRowIndices();
        return sel.length == 1 ? getRow(sel[0]) : null;
    }

    /**
     * Resolves view indices to row objects in selection order. An empty selection gives an empty
     * list.
     */
    public List<E> getSelectedRows() {
        final int[] selectedRowIndices = getSelectedRowIndices();
        final List<E> ret = new ArrayList<E>();

        for (final int element : selectedRowIndices) {
            ret.add(getRow(element));
        }

        return ret;
    }

    public void onLoaded() {}

    @Override
    protected void createListPanel() {
        // Built with sorting turned off, so view indices follow the model order that the move and
        // remove methods depend on.
        table = new ConfigTreeTable(this);
        table.setSortable(false);
        
        JTableHeader header = table.getTableHeader();
        header.setReorderingAllowed(false);
        updateRowHeight();
        headerRenderer = new HeaderRenderer(table);
        header.setDefaultRenderer(headerRenderer);
        // A hidden header is given a 0x0 preferred size, and grid lines and cell spacing are
        // removed as well.
        if (isHeaderHidden()) {
            table.setShowGrid(false);
            header.setPreferredSize(new Dimension(0, 0));
            table.setIntercellSpacing(ZERO_SIZE);
        }

        // Delegates each check to the row's validateCell and stores the result in lastValid, which
        // finishRowEdit and editNextPendingCell read.
        table.addValidator(new Validator() {
            // Set while a message dialog is pending, so that repeated validations before the next
            // event cycle do not show the message again.
            boolean reporting;

            @Override
            public ValidationResult validating(ValidationObject vo) {
                TableValidationObject tvo = (TableValidationObject) vo;
                E row = getRow(tvo.getRow());
                ValidationResult result = row.validateCell(tvo.getOldValue(), tvo.getNewValue(),
                        tvo.getColumn(), AbstractGridPanel.this);
                if (!result.isValid() && result.getMessage() != null && !reporting) {
                    // Force focus back to the cell
                    final Component comp;
                    // Picks out the component inside the current editor so focus can go back to it
                    // after the dialog. Editor types other than these two leave it null, and then
                    // no focus is requested.
                    TableCellEditor tce = table.getCellEditor();
                    if(tce instanceof DefaultCellEditor) {
                        comp = ((DefaultCellEditor) tce).getComponent();
                    } else if(tce instanceof TextFieldCellEditor) {
                        comp = ((TextFieldCellEditor) tce).getTextField();
                    } else {
                        comp = null;
                    }
                    Component componentHandlingEvent = getOwner();
                    // An owner that is an EditorComponent gets the chance to prepare before the
                    // modal message appears.
                    if (componentHandlingEvent instanceof EditorComponent) {
                        EditorComponent rp = (EditorComponent) componentHandlingEvent;
                        rp.prepareForDialog();
                    }
                    Dialogs.getInstance().showMessage(AbstractGridPanel.this, result.getMessage(),
                            null, 2);
                    reporting = true;
                    // Clears the flag and restores focus only after pending events have run, so
                    // the dialog's own focus changes do not undo it.
                    SwingUtilities.invokeLater(() -> {
                        reporting = false;
                        if (comp != null) {
                            comp.requestFocus();
                        }
                    });
                }
                lastValid = result.isValid();
                return result;
            }

        });

        // Must come after the table and the header renderer exist, because initModel uses both.
        initModel();

        super.createListPanel();
    }

    protected void updateRowHeight() {
        // Uses the larger of a one-space label's preferred height and getMinRowHeight, so with the
        // default minimum of 22 a label 18 pixels high still gives rows 22 pixels high.
        table.setRowHeight(Math
                .max(new JLabel(" ").getPreferredSize().height, getMinRowHeight()));
    }

    protected boolean isHeaderHidden() {
        return false;
    }

    protected int getMinRowHeight() {
        return 22;
    }

    public void cancelCellEdit() {
        CellEditor ce = table.getCellEditor();
        if (ce != null) {
            ce.cancelCellEditing();
        }
    }

    /**
     * Returns true when nothing is being edited or when the editor has closed. It returns false
     * when validation rejected the value and kept the editor open.
     */
    public boolean commitCellEdit() {
        CellEditor ce = table.getCellEditor();
        if (ce != null) {
            ce.stopCellEditing();
            // NOTE: if table validation is used and the validation fails, the editor will not stop
            return table.getCellEditor() == null;
        }
        return true;
    }

    protected int getMaxSelectedIndex() {
        return table.getSelectionModel().getMaxSelectionIndex();
    }

    protected int getMinSelectedIndex() {
        return table.getSelectionModel().getMinSelectionIndex();
    }

    protected void applyColumnSettings() {
        // Reapplies column settings to the table together with getMaxRows and this panel as
        // instance factory, then refreshes the header.
        ColumnConfig.applyColumnsWith(table, getColumns(), getMaxRows(), this);
        headerRenderer.refresh();
    }
    
    protected int getMaxRows() {
        return DEFAULT_MAX_ROWS;
    }
    
    @Override
    public <T> T create(Class<T> cls) {
        if (cls == null) {
            return null;
        } else {
            try {
                try {
                    return cls.getConstructor().newInstance();
                } catch (NoSuchMethodException e) {
                    return cls.getConstructor(getClass()).newInstance(this);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    @Override
    protected void addMouseListeners() {
        super.addMouseListeners();
        // Registers this panel for changes to the table selection.
        table.getSelectionModel().addListSelectionListener(this);
    }

    public ConfigTreeTable getTable() {
        return table;
    }
    
    protected ConfigTableModel getModel() {
        return this.model;
    }
    
    public void setRows(List<? extends E> rows) {
        // Builds a new model before loading the rows, so earlier rows and column state do not
        // carry over.
        initModel();
        model.setOriginalRows(rows);
        updateActionStates();
    }
    
    public List<E> getRows() {
        // Copies only the direct children of the root, so nested rows are left out. A root without
        // a child list gives an empty list.
        List<?> children = getRootRow().getChildren();
        return children == null ? new ArrayList<E>() : new ArrayList<E>((List<E>) children);
    }
    
    protected ExpandableRow getRootRow() {
        return (ExpandableRow) model.getRoot();
    }
    
    public ConfigTableModel getTreeModel() {
        return model;
    }
    
    /**
     * Selects the row in addition to the current selection and scrolls it into view.
     */
    public void getAddedMessage(E row) {
        selectRow(row, true);
    }

    public void selectRow(E row, boolean add) {
        table.selectRow(row, add);
        // The scroll step is skipped when the row is not in the view, for example under a
        // collapsed parent, where getRowIndex returns -1.
        int rowNum = table.getRowIndex(row);
        if (rowNum > -1) {
            table.scrollRectToVisible(table.getCellRect(rowNum, 0, true));
        }
    }
    
    protected void getEditedMessage(E row) {
        insertRowAt(row, -1);
    }
    
    protected void insertRowAt(E row, int index) {
        ExpandableRow rootRow = (ExpandableRow) model.getRoot();
        // An index of -1 or one equal to the current child count appends. For example, with 3
        // top-level rows both -1 and 3 add the row as the fourth child.
        if (index == -1 || index == rootRow.getChildrenCount()) {
            model.addRow(rootRow, row);
        } else {
            // Insert will only affect root children
            model.addRow(rootRow, index, row);
        }
        // The inserted row becomes the only selection.
        table.setSelectedRow(row);
    }
    
    public int[] getSelectedRowIndices() {
        return table.getSelectedRows();
    }
    
    @Override
    protected void updateActionStates() {
        super.updateActionStates();

        int[] rows = table.getSelectedRows();

        if (hasAddAction()) {
            // The add action depends on isDeleteEnabled here, not on canAddRow.
            getAddAction().setEnabled(isEnabled() && isDeleteEnabled());
        }
        
        if (hasEditAction()) {
            // Editing needs exactly one selected row, and that row must report isRowEnabled.
            boolean enabled = isEnabled() && rows.length == 1;
            if (enabled) {
                EnumRow row = getRow(rows[0]);
                enabled = row.isRowEnabled();
            }
            getEditAction().setEnabled(enabled);
        }

        if (hasDuplicateAction()) {
            boolean enabled = isEnabled() && rows.length == 1;
            getDuplicateAction().setEnabled(enabled);
        }
        
        boolean deletable = isDeleteEnabled();
        if (hasDeleteAction()) {
            // Delete needs at least one selected row for which isSortable returns true.
            getDeleteAction().setEnabled(isEnabled() && hasRemovableRows(rows) && deletable);
        }

        if (hasMoveActions()) {
            // Moving needs an isContiguous selection whose rows share one parent and all return
            // true from isFilterable. After that only the ends are tested: for rows 3 to 5, up
            // depends on row 3 and down depends on row 5.
            boolean movable = isEnabled() && isContiguous(rows)
                    && sameParent(rows) && allMovableDown(rows);
            boolean enableUp = false, enableDown = false;
            if (movable) {
                enableUp = canMoveUp(rows[0]);
                enableDown = canMoveDown(rows[rows.length - 1]);
            }
            getMoveUpAction().setEnabled(enableUp && deletable);
            getMoveDownAction().setEnabled(enableDown && deletable);
        }
    }
    
    protected boolean isGroupRow(int row) {
        return false;
    }

    private boolean canMoveUp(int row) {
        // A row can go up past a filterable previous sibling. A group row that is already first
        // can go up when its parent has a sibling before it.
        return (getChildIndex2(row) > 0 && ((EnumRow) getRow(row).getPreviousSibling()).isFilterable())
                || (isGroupRow(row) && getParentChildIndex(row) > 0);
    }
    
    private boolean canMoveDown(int row) {
        // This mirrors canMoveUp: a row can go down past a filterable next sibling, and a group
        // row that is already last can go down when its parent has a sibling after it.
        return (getChildIndex2(row) < (getSiblingCount(row) - 1) && ((EnumRow) getRow(row)
                .getNextSibling()).isFilterable())
                || (isGroupRow(row) && getParentChildIndex(row) < (getParentSiblingCount(row) - 1));
    }
    
    protected boolean hasRemovableRows(int[] rows) {
        boolean deleteEnabled = false;
        for (int i : rows) {
            // One row for which isSortable returns true is enough, so the loop stops at the first
            // match.
            if (getRow(i).isSortable()) {
                deleteEnabled = true;
                break;
            }
        }
        return deleteEnabled;
    }

    protected boolean allMovableDown(int[] rows) {
        for (int i : rows) {
            if (!getRow(i).isFilterable()) {
                return false;
            }
        }
        return true;
    }

    private boolean sameParent(int[] rows) {
        // Compares parents by identity. An empty or single-row selection counts as sharing one
        // parent.
        Expandable p = null;
        for (int i : rows) { 
            Expandable t = getRow(i).getParent();
            if (p != null && p != t) {
                return false;
            }
            p = t;
        }
        return true;
    }

    public E getRow(int i) {
        return (E) table.getRowAt(i);
    }

    public E castRow(Row row) {
        return (E) row;
    }
    
    public int getRowCount() {
        return table.getRowCount();
    }
    
    private int getSiblingCount(int row) {
        return getRow(row).getParent().getChildrenCount();
    }
    
    private int getParentSiblingCount(int row) {
        // Needs a grandparent, so this is used only on rows that isGroupRow accepts.
        return getRow(row).getParent().getParent().getChildrenCount();
    }


    private int getChildIndex2(int row) {
        Row r = getRow(row);
        return r.getParent().getChildIndex(r);
    }
    
    private int getParentChildIndex(int row) {
        Row r = getRow(row);
        Row p = (Row) r.getParent();
        return p.getParent().getChildIndex(p);
    }
    
    @Override
    protected boolean canShowPopupAt(Point point) {
        int row = table.rowAtPoint(point);
        // Returns false when the point is not over any row.
        if (row == -1) { return false; }

        // A right click on an unselected row first commits the open edit and then selects only
        // that row. If the edit cannot be committed, neither the popup nor the selection change
        // happens. Clicking inside a selection keeps that selection.
        if (!table.getSelectionModel().isSelectedIndex(row)) {
            if (!commitCellEdit()) {
                return false;
            }
            table.getSelectionModel().setSelectionInterval(row, row);
        }
        return true;
    }

    @Override
    protected void doAdd() {
        finishEditing();
        final int[] indices = table.getSelectedRows();
        if (indices.length == 0) return;

        if (!confirmRemoval(indices.length > 1)) {
            return;
        }
        
        // save parents and sibling index
        Map<ExpandableRow, Integer> selectedAnchorMap = new LinkedHashMap<ExpandableRow, Integer>();
        // Records each ancestor of the first selected row, nearest first, together with that row's
        // index in it, so that a selection can be placed once the rows are gone.
        ExpandableRow currentRow = getRow(indices[0]);
        ExpandableRow prevSelectedAnchor = currentRow;
        while ((prevSelectedAnchor = (ExpandableRow) prevSelectedAnchor.getParent()) != null) {
            selectedAnchorMap.put(prevSelectedAnchor, prevSelectedAnchor.getChildIndex(currentRow));
        }
        
        List<RemovedRow<E>> removedRows = new ArrayList<RemovedRow<E>>();
        // Works from the highest view index down, so each removal leaves the rows above it at
        // their indices. With rows 2 and 5 selected, removing row 5 first keeps row 2 at index 2.
        for (int i = indices.length - 1; i >= 0; i--) {
            EnumRow row = getRow(indices[i]);
            // Rows for which isSortable returns false stay where they are.
            if (row.isSortable()) {
                removedRows.add(toRemovedRow(row));
                model.removeRow(row);
            }
        }
        
        // Entries come in insertion order, so the nearest ancestor still in the tree decides the
        // new selection.
        for (Map.Entry<ExpandableRow, Integer> entry : selectedAnchorMap.entrySet()) {
            ExpandableRow er = entry.getKey();
            if (er.getParent() == null && er != getRootRow()) {
                continue; // Is not member of active tree, do not look at it
            }
            Row newSel;
            if (er.getChildrenCount() == 0) {
                // An empty ancestor is selected itself, except the root, which gives no selection.
                newSel = er == getRootRow() ? null : er;
            } else {
                // The stored index is clamped to the last child. For example, index 3 with 2
                // children left selects child 1.
                newSel = (Row) er.getChildAt(Math.min(entry.getValue(), er.getChildrenCount() - 1));
            }
            table.setSelectedRow(newSel);
            break; // only consider the first match
        }
        // Listeners get the removed rows in the order they were removed, which is bottom-up.
        onRowsRemoved(removedRows);
        modified();
    }
    
    private RemovedRow<E> toRemovedRow(EnumRow row) {
        // Captures the parent and sibling index before removal. Once the row is removed these can
        // no longer be read from it.
        return new RemovedRow<E>(castRow(row), (ExpandableRow) row.getParent(),
                row.getParent().getChildIndex(row));
    }
    
    protected void onRowsRemoved(List<RemovedRow<E>> rows) {}

    @Override
    protected void doMoveUp() {
        finishEditing();
        // Stores the lead row so focusRow can move the lead back to it after the rows have moved.
        E currentRow = getRow(table.getSelectionModel().getLeadSelectionIndex());
        final int[] indices = table.getSelectedRows();
        // The selection is cleared and rebuilt one row at a time from each moved row's new view
        // index.
        table.clearSelection();
        List<E> rows = new ArrayList<E>();
        // Goes top-down so that the highest selected row moves first and the rows below it do not
        // jump over each other.
        for (int row : indices) {
            EnumRow dtoRow = getRow(row);
            Expandable parent = dtoRow.getParent();
            // Rows whose non-root parent does not report isRowVisible are skipped and not
            // reselected.
            if (parent == getRootRow() || ((EnumRow) parent).isRowVisible()) {
                if (getChildIndex2(row) > 0) {
                    model.moveUpRow(dtoRow);
                    rows.add(castRow(dtoRow));
                    onRowMoved(dtoRow);
                } else if (isGroupRow(row) && getParentChildIndex(row) > 0) {
                    // A group row that is first under its parent moves to the end of the previous
                    // sibling of its parent. Such moves are not added to the list handed to
                    // onRowsMovedUp.
                    ExpandableRow p = (ExpandableRow) dtoRow.getParent().getPreviousSibling();
                    model.removeRow(dtoRow);
                    model.addRow(p, dtoRow); // will become the new last child
                    onRowMoved(dtoRow);
                }
                // The view index is looked up again after the move because the model change shifts
                // the rows.
                int mrow = table.getRowIndex(dtoRow);
                table.getSelectionModel().addSelectionInterval(mrow, mrow);
            }
        }
        focusRow(currentRow);
        onRowsMovedUp(rows);
        modified();
    }
    
    protected void onRowsMovedUp(List<E> rows) {}

    @Override
    protected void doMoveDown() {
        finishEditing();
        E currentRow = getRow(table.getSelectionModel().getLeadSelectionIndex());
        final int[] indices = table.getSelectedRows();
        table.clearSelection();
        List<E> rows = new ArrayList<E>();
        // Bottom-up order is needed here so that the lowest row makes room before the rows above
        // it move.
        int nRows = indices.length;
        // Do in reverse order
        for (int j = nRows - 1; j >= 0; j--) {
            int row = indices[j];
            EnumRow dtoRow = getRow(row);
            Expandable parent = dtoRow.getParent();
            if (parent == getRootRow() || ((EnumRow) parent).isRowVisible()) {
                if (getChildIndex2(row) < getSiblingCount(row) - 1) {
                    model.moveDownRow(dtoRow);
                    rows.add(castRow(dtoRow));
                    onRowMoved(dtoRow);
                } else if (isGroupRow(row)
                        && getParentChildIndex(row) < getParentSiblingCount(row) - 1) {
                    // A group row that is last under its parent moves to the front of the next
                    // sibling of its parent. Like in doMoveUp, this case is not added to the list.
                    ExpandableRow p = (ExpandableRow) dtoRow.getParent().getNextSibling();
                    model.removeRow(dtoRow);
                    model.addRow(p, 0, dtoRow); // will become the new first child
                    onRowMoved(dtoRow);
                }
                int mrow = table.getRowIndex(dtoRow);
                table.getSelectionModel().addSelectionInterval(mrow, mrow);
            }
        }
        // The rows were collected bottom-up. Reversing gives onRowsMovedDown the rows in top-down
        // order.
        Collections.reverse(rows);
        focusRow(currentRow);
        onRowsMovedDown(rows);
        modified();
    }
    
    protected void onRowsMovedDown(List<E> rows) {}

    protected void onRowMoved(EnumRow dtoRow) {}
    
    private void focusRow(Row newRow) {
        // Only the lead index changes here, so the rebuilt selection stays as it is.
        int mrow = table.getRowIndex(newRow);
        table.getSelectionModel().setLeadSelectionIndex(mrow);
        table.scrollRowToVisible(mrow);
    }

    @Override
    protected void customizeScrollPane(ScrollPane sp) {
        super.customizeScrollPane(sp);
        // The viewport uses the table background, so the area below the last row matches the rows.
        sp.getViewport().setBackground(new LazyUiManagerColor("Table.background"));
    }

    public void onRowChanged(int index) {}
    
    public void addRow(E row) {
        getAddedMessage(row);
    }

    public void addRows(List<E> rows) {
        // Every row is added to the existing selection and scrolled into view.
        for (int i = 0; i < rows.size(); i++) {
            selectRow(rows.get(i), i == 0);
        }
    }

    public List<RemovedRow<E>> removeSelectedRows() {
        List<RemovedRow<E>> removedRows = new ArrayList<RemovedRow<E>>();
        int[] rows = getSelectedRowIndices();
        TreeTableModel model = getTreeModel();
        EnumRow sibling = null;
        // Removes by view index from the highest selected index down, so the lower indices still
        // point to the same rows.
        for (int i = rows.length - 1; i >= 0; i--) {
            EnumRow row = (EnumRow) table.getRowAt(rows[i]);
            if (row.isSortable()) {
                removedRows.add(toRemovedRow(row));
                // Because the loop ends at the lowest selected index, the final candidate for
                // selection comes from the topmost removed row. That is its previous sibling, or
                // its parent when there is none and the row is below the top level.
                sibling = (EnumRow) row.getPreviousSibling();
                if (sibling == null && row.getLevel() > 1) {
                    // Pick parent instead
                    sibling = (EnumRow) row.getParent();
                }
                model.removeRow(rows[i]);
            }
        }
        if (sibling != null) {
            // Selects the candidate in addition to whatever selection remains.
            getAddedMessage(castRow(sibling));
        }
        return removedRows;
    }

    public void focusTable() {
        table.requestFocus();
    }

    public boolean isSortable() {
        return false;
    }

    public boolean isReorderable() {
        return false;
    }
    
    public QuickSearchTreeTable.SearchColumn[] getEditorFilters() {
        return new QuickSearchTreeTable.SearchColumn[]{};
    }

    public String getColumnTooltip(int index) {
        return null;
    }

    public EditorContext getEditorContext(int column) {
        return null;
    }
    
    protected void editCell(E row, int column, boolean focusable, EditMode editMode) {
        // KEEP keeps the queue so that editNextPendingCell can go on through the same row. The
        // other modes start from an empty queue.
        if (editMode != EditMode.KEEP) {
            pendingEmptyRows.clear();
        }
        // The row is found by its current view index, so it has to be present in the table.
        getTable().editCellAt(getTable().getRowIndex(row), column);
        TableCellEditor editor = getTable().getCellEditor();
        if (editor instanceof TextFieldCellEditor) {
            ((TextFieldCellEditor)editor).getTextField().requestFocus();
        }

        if (focusable) {
            // A focusable edit marks the row as unvalidated until the validator accepts a value.
            setLastEdited(row);
            setLastValid(false);
        }
        if (editMode == EditMode.ALL_EMPTY) {
            // Add this rows columns to pending queue
            ColumnDef[] columns = getColumns();
            // Queues the later columns whose current value is the empty string. Each is inserted
            // at the bottom, so the one nearest the edited column ends on top. Editing column 1
            // with columns 2, 3 and 4 empty gives [4, 3, 2], and pop returns 2 first.
            for (int i = column + 1; i < columns.length; i++) {
                Object value = row.getValueAt(i);
                if ("".equals(value)) {
                    pendingEmptyRows.add(0, i); // Insert at beginning
                }
            }
        }
    }

    protected void editCellAt2(E row, int column) {
        editCell(row, column, false, EditMode.NONE);
    }

    protected void finishRowEdit() {
        // Removes the row only when it is the single selection, is the last-edited row and has not
        // passed validation. This applies, for example, to a row inserted by editCellLater whose
        // first value was rejected.
        if (!lastValid
                && table.getSelectedRowCount() == 1
                && table.getRowAt(table.getSelectedRow()) == lastEdited) {
            // Remove row if invalid
            removeSelectedRows();
            pendingEmptyRows.clear(); // If there was any
        }
        lastEdited = null;
    }

    protected void setLastValid(boolean lastValid) {
        this.lastValid = lastValid;
    }
    
    protected void setLastEdited(E lastEdited) {
        this.lastEdited = lastEdited;
    }
    
    public void editNextPendingCell() {
        // A failed validation drops the remaining queue, so no further column of that row opens.
        if (!lastValid) {
            pendingEmptyRows.clear();
            return;
        }
        if (pendingEmptyRows.isEmpty()) {
            return;
        }

        int column = pendingEmptyRows.pop();
        // The next column opens on the currently selected row, and KEEP keeps the rest of the
        // queue.
        E row = castRow(table.getRowAt(table.getSelectedRow()));
        editCell(row, column, true, EditMode.KEEP);
    }
    
    public boolean canEditCell(int row, int column) {
        return false;
    }

    protected final TableCellEditor getCellEditor2(int column) {
        // Looks up the column's configuration and passes it to the overridable factory, whose
        // default of null adds no column-specific editor.
        return createCellEditor(getColumnType(column));
    }

    /**
     * @see #getCellEditor2(int)
     */
    protected TableCellEditor createCellEditor(ColumnConfig column) {
        return null;
    }
    
    protected final TableCellRenderer getCellRenderer(int column) {
        // Uses the same delegation as getCellEditor2, here for renderers.
        return createCellRenderer(getColumnType(column));
    }
    
    /**
     * @see #getCellRenderer(int)
     */
    protected TableCellRenderer createCellRenderer(ColumnConfig column) {
        return null;
    }
    
    public int getColumnIndex(ColumnConfig ct) {
        ColumnDef[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            // Compares configurations by identity and returns -1 when no column uses this one.
            if (columns[i].getConfig() == ct) {
                return i;
            }
        }
        return -1;
    }
    
    public int getRowIndex2(E row) {
        for (int i = 0, n = getRowCount(); i < n; i++) {
            // Finds the row by identity. findRow below uses isSameRow instead.
            if (getRow(i) == row) {
                return i;
            }
        }
        return -1;
    }
    
    public E findRow(E row) {
        for (int i = 0, n = getRowCount(); i < n; i++) {
            EnumRow r = getRow(i);
            if (r.isSameRow(row)) {
                return (E) r;
            }
        }
        return null;
    }

    protected ColumnConfig getColumnType(int column) {
        return getColumns()[column].getConfig();
    }

    /**
     * Records a removed row with its former parent and sibling index, enough to put it back in the
     * same place.
     */
    public static class RemovedRow<E extends EnumRow> {
        public final E value;
        public final ExpandableRow parentRow;
        public final int index;
        
        public RemovedRow(E value, ExpandableRow parentRow, int index) {
            this.value = value;
            this.parentRow = parentRow;
            this.index = index;
        }
    }

    protected BasePanel createContainer() {
        BasePanel panel = EnhancedPropertyTable.applyTextFieldStyle(new BasePanel());
        // Adds a one-pixel empty border on the left edge only.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        return panel;
    }

    protected boolean isHeaderVisible() {
        return true;
    }
    
    public CellSpan getCellSpan(int row, int column) {
        return null;
    }

    public boolean isCellSpanEnabled() {
        return false;
    }

    public boolean handleMouseEvent(int rowIndex, int columnIndex, MouseEvent e, Rectangle cellRect) {
        return false;
    }
    
    protected void editCellLater(final E row, final int column) {
        // Deferred to the next event cycle. It appends the row, opens the cell for editing and
        // marks the row as last edited and unvalidated, so finishRowEdit can remove it if no value
        // is accepted.
        SwingUtilities.invokeLater(() -> {
            getEditedMessage(row);
            editCell(row, column, true, EditMode.NONE);
            setLastEdited(row);
            setLastValid(false);
        });
    }

    public String getEditedMessage(ColumnConfig column) {
        // Builds a label from the column's display name. For a column named Path the result is
        // Edited "Path".
        int index = getColumnIndex(column);
        String displayName = getTreeModel().getColumnName(index);
        return "Edited \"" + displayName + "\"";
    }
}
