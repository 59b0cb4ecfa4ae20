package com.welneria.framework.gui.table.tree;

import com.grid.tree.ColumnSpec;
import com.grid.tree.ExpandableTable;
import com.grid.tree.ExpandableTableModel;
import com.grid.tree.ExpandableTablePane;
import com.jidesoft.grid.ExpandableRow;
import com.welneria.framework.gui.actions.ActionMenu;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import java.awt.Component;
import java.awt.event.HierarchyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Tree-table editor for a list of rows, on the expandable table pane. Subclasses give the columns
 * and extend the controls through hooks: {@link #createControls()} and {@link #setupListeners()}
 * create and wire their own buttons and menu items, {@link #addButtons(ToolBarBuilder)} places buttons
 * in the button bar (leading or trailing), {@link #addActions(ActionMenu)} adds items to the context
 * menu, {@link #fillAddPopupMenu(JPopupMenu)} fills the menu of the add button, and
 * {@link #updateControlState()} enables them after each change of the selection.
 * A subclass calls {@link #init()} from its constructor once its own fields are set.
 */
public abstract class TreeTablePanel<E extends ExpandableRow> extends ExpandableTablePane<E> {

    private JPopupMenu addPopupMenu;

    protected TreeTablePanel(Component host) {
        super(host);
    }

    /**
     * Builds the panel; the subclass calls it at the end of its constructor.
     */
    protected void init() {
        initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    /**
     * The columns of the table, in column order.
     */
    public abstract ColumnSpec[] getColumns();

    @Override
    public ColumnSpec[] getColumnSpecs() {
        return getColumns();
    }

    /**
     * Whether the user may sort rows by clicking a column header.
     */
    protected boolean isSortingEnabled() {
        return false;
    }

    /**
     * Whether rows may be added, removed and moved; when false, those controls are disabled.
     */
    public boolean isEditingEnabled() {
        return true;
    }

    /**
     * Whether the add button opens a menu filled by {@link #fillAddPopupMenu(JPopupMenu)}.
     */
    public boolean hasAddPopupMenu() {
        return false;
    }

    /**
     * Whether the context menu gets the items of {@link #addActions(ActionMenu)}.
     */
    protected boolean hasExtraActions() {
        return false;
    }

    protected void fillAddPopupMenu(JPopupMenu menu) {
    }

    protected void createControls() {
    }

    protected void setupListeners() {
    }

    protected void addButtons(ToolBarBuilder layout) {
    }

    protected void addActions(ActionMenu layout) {
    }

    /**
     * Called each time the panel becomes visible on screen.
     */
    protected void componentDisplayed() {
    }

    /**
     * Called when the rows were changed by the user.
     */
    public void modified() {
    }

    @Override
    public void onDataChanged() {
        modified();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        getTable().setSortable(isSortingEnabled());
        createControls();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        setupListeners();
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                componentDisplayed();
            }
        });
    }

    /**
     * The standard buttons lead (add, edit, remove) and trail (move up, move down); the subclass
     * places its own buttons with {@link #addButtons(ToolBarBuilder)}. Leading and trailing buttons
     * are kept apart by glue.
     */
    @Override
    protected Box createButtonBar() {
        ToolBarBuilder layout = new ToolBarBuilder();
        if (hasInsertButton()) layout.addButton(getInsertButton(), ToolBarBuilder.LEADING);
        if (hasEditButton()) layout.addButton(getEditButton(), ToolBarBuilder.LEADING);
        layout.addButton(getRemoveButton(), ToolBarBuilder.LEADING);
        layout.add((JComponent) Box.createVerticalGlue(), ToolBarBuilder.PRIORITY_NORMAL);
        layout.addButton(getMoveUpButton(), ToolBarBuilder.TRAILING);
        layout.addButton(getMoveDownButton(), ToolBarBuilder.TRAILING);
        addButtons(layout);

        Box box = new Box(BoxLayout.Y_AXIS);
        for (JComponent component : layout.getComponents()) {
            if (component.getClientProperty(ToolBarBuilder.SPACER) != null && box.getComponentCount() > 0) {
                box.add(Box.createVerticalStrut(10));
            }
            box.add(component);
        }
        return box;
    }

    @Override
    protected void populatePopupMenu() {
        super.populatePopupMenu();
        if (hasExtraActions()) {
            ActionMenu actions = new ActionMenu();
            addActions(actions);
            getPopupMenu().addSeparator();
            actions.populatePopup(getPopupMenu());
        }
    }

    @Override
    protected void onInsert() {
        if (hasAddPopupMenu()) {
            if (addPopupMenu == null) {
                addPopupMenu = new JPopupMenu();
                fillAddPopupMenu(addPopupMenu);
            }
            JButton button = getInsertButton();
            addPopupMenu.show(button, 0, button.getHeight());
        }
    }

    @Override
    protected final void refreshState() {
        updateControlState();
    }

    /**
     * Enables the controls for the current selection.
     */
    protected void updateControlState() {
        super.refreshState();
        int[] selection = getTable().getSelectedRows();
        boolean editable = isEditingEnabled();
        boolean canRemove = editable && selection.length > 0 && canRemoveRows(selection);
        getRemoveButton().setEnabled(canRemove);
        getRemoveMenuItem().setEnabled(canRemove);
        if (hasInsertButton()) getInsertButton().setEnabled(editable);
        if (!editable) {
            getMoveUpButton().setEnabled(false);
            getMoveUpMenuItem().setEnabled(false);
            getMoveDownButton().setEnabled(false);
            getMoveDownMenuItem().setEnabled(false);
        }
    }

    /**
     * Whether the selected rows may be removed.
     */
    protected boolean canRemoveRows(int[] selection) {
        return true;
    }

    @Override
    protected void onRemove() {
        removeSelectedRows();
    }

    /**
     * Removes the selected rows after the user confirmed it.
     */
    protected void removeSelectedRows() {
        super.onRemove();
    }

    /**
     * The model holding the rows of the table.
     */
    protected ExpandableTableModel getRowModel() {
        return getModel();
    }

    /**
     * Starts editing the given cell of a row and gives the editor the focus.
     */
    protected void editCellAt(E row, int column) {
        ExpandableTable table = getTable();
        int index = table.getRowIndex(row);
        if (index < 0) return;
        table.scrollRectToVisible(table.getCellRect(index, column, true));
        if (table.editCellAt(index, column)) {
            Component editor = table.getEditorComponent();
            if (editor != null) editor.requestFocusInWindow();
        }
    }

    /**
     * Commits a pending cell edit; false if the edited value is not valid.
     */
    public boolean stopEditing() {
        return commitCellEditing();
    }
}
