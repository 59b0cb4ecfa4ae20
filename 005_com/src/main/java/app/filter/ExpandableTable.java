/*
 * Shows a TreeTableModel2 as a header-less three-column JTable whose columns (toggle, names,
 * values) come from the nested FixedColumnModel rather than from the model. Group rows, those
 * whose node reports isReadable(), are painted a second time after normal painting so one renderer
 * spans the names and values cells. A group can be opened or closed by a press in the toggle
 * column or by the left and right keys; both paths flip the group's visibility, fire a structure
 * change on the model and then reselect the row. ColumnResizer lets the user drag the names/values
 * boundary, and while it is resizing, selection changes are ignored and any key event ends resize
 * mode. Enter, Tab and Shift+Tab move the selection row by row with wrap-around.
 */
package app.filter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A header-less JTable with a fixed column model and collapsible group rows.
 */
final class ExpandableTable extends JTable {

    /**
     * On tab the focus cycles down.
     */
    protected static final String CYCLE_DOWN_KEY = "cycleDown";

    /**
     * On shift tab the focus cycles up.
     */
    protected static final String CYCLE_UP_KEY = "cycleUp";

    /** On left arrow key collapse. */
    protected static final String COLLAPSE_KEY = "collapse";

    /** On right arrow key expand. */
    protected static final String EXPAND_KEY = "expand";

    /**
     * Width in pixels of the strip just left of the names/values boundary in which the resize
     * cursor appears; see isOverResizeArea.
     */
    private static final int RESIZE_MARGIN = 6;

    /**
     * The four actions are static and created lazily, so one instance is shared by every table;
     * each action finds its table from the event source.
     */
    protected static Action cycleDownAction;

    protected static Action cycleUpAction;

    protected static Action collapseAction;

    protected static Action expandAction;

    /**
     * Stays null until the constructor body runs after super(...), which is why changeSelection
     * and processKeyEvent check it for null.
     */
    private final ColumnResizer resizer;

    /**
     * Creates new table with specified model.
     * @param model the base model used by this table.
     */
    public ExpandableTable(final TreeTableModel2 model) {
        // Passing a non-null column model stops JTable from building columns from the model, so
        // the fixed three columns stay in place even after fireTableStructureChanged.
        super(model, new FixedColumnModel());

        this.setColumnSelectionAllowed(false);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Without a header, ColumnResizer is the only way to change the column widths.
        this.setTableHeader(null);
        this.setShowGrid(true);
        this.setFocusCycleRoot(true);
        // A keystroke that starts editing hands focus to the editor component.
        this.setSurrendersFocusOnKeystroke(true);

        // This JTable client property makes the table stop editing when focus leaves it, which
        // changeSelection depends on, since it blocks moves to other rows while an edit is open.
        this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // The resizer needs both mouse and motion events: motion to show the cursor, presses and
        // drags to change widths.
        this.resizer = new ColumnResizer();

        this.addMouseListener(this.resizer);
        this.addMouseMotionListener(this.resizer);
        this.addMouseListener(new ToggleClickListener());
    }

    @Override
    public Component prepareEditor(final TableCellEditor editor, final int row,
        final int column) {
        // The cell's rectangle is repainted once the editor has been prepared, so the area the
        // editor covers is drawn again.
        final Component c = super.prepareEditor(editor, row, column);
        this.repaint(this.getCellRect(row, column, false));
        return c;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Group rows are drawn after the normal painting so that they cover the separate names and
        // values cells of those rows.
        super.paintComponent(g);
        this.paintGroupRows(g);
    }

    /**
     * For each group row, joins the rectangles of columns 1 and 2 and paints the column-1 renderer
     * across the combined area. The hitClip test skips rows outside the area being repainted.
     * Column 0 keeps its normal painting.
     */
    private void paintGroupRows(final Graphics g) {
        final TreeTableModel2 model = (TreeTableModel2) this.getModel();
        final int rows = this.getRowCount();

        for (int i = 0; i < rows; i++) {
            if ((model).isGroupRow(i)) {
                final Rectangle rect = this.getCellRect(i, 1, false);
                rect.add(this.getCellRect(i, 2, false));
                if (g.hitClip(rect.x, rect.y, rect.width, rect.height)) {
                    // The renderer gets column 1's value, is selected only when this row is the
                    // selected row, and never has focus.
                    final Component rendered = this.getCellRenderer(i, 1)
                        .getTableCellRendererComponent(this,
                        this.getValueAt(i, 1), this.getSelectedRow() == i,
                            false, i, 1);
                    this.paintRenderedComponent(g, rendered, rect);
                }
            }
        }
    }

    /**
     * A renderer component is not laid out in the table, so its bounds are set to the target
     * rectangle and the graphics origin is moved there while it paints. Both are restored
     * afterwards, leaving the shared renderer as JTable's own painting expects it.
     */
    private void paintRenderedComponent(final Graphics g,
        final Component rendered, final Rectangle rect) {
        final Rectangle bounds = rendered.getBounds();
        rendered.setBounds(rect);
        g.translate(rect.x, rect.y);
        rendered.paint(g);
        g.translate(-rect.x, -rect.y);
        rendered.setBounds(bounds);
    }

    @Override
    public void changeSelection(final int rowIndex, final int columnIndex,
        final boolean toggle, final boolean extend) {
        // While the user is dragging the column boundary, presses must not move the selection.
        if ((this.resizer != null) && this.resizer.isResizing()) {
            return;
        }

        // While an edit is open, requests for another row are dropped; the edit has to end first.
        // Requests for the editing row still pass.
        if (this.isEditing() && (this.getEditingRow() != rowIndex)) {
            return;
        }

        final boolean isGroup = ((TreeTableModel2) this.getModel()).isGroupRow(
            rowIndex);
        // The requested column is replaced: a group row selects column 0 and any other row selects
        // column 2, so the lead cell is never the name cell. For example, a click at row 3, column
        // 1 on a leaf row selects row 3, column 2.
        final int newColumn = isGroup ? 0 : 2;

        super.changeSelection(rowIndex, newColumn, toggle, extend);
    }

    @Override
    protected void processKeyEvent(final KeyEvent e) {
        // Any key event clears the resizing flag and restores the default cursor. The pressed flag
        // is left unchanged, so a drag that is already under way still applies.
        if ((this.resizer != null) && this.resizer.isResizing()) {
            this.resizer.setResizing(false);
        }
        super.processKeyEvent(e);
    }

    /**
     * Installing a look and feel replaces the input and action maps, so the custom bindings are
     * added again after each UI update. JTable's constructor calls updateUI, which installs them
     * the first time.
     */
    public void updateUI() {
        super.updateUI();
        this.installKeyBindings();
    }

    protected void installKeyBindings() {
        final InputMap inputMap = this.getInputMap();

        // Left and right are bound in the focused input map to collapse and expand, replacing
        // JTable's default cell navigation for those keys.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
            ExpandableTable.COLLAPSE_KEY);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
            ExpandableTable.EXPAND_KEY);

        // Enter and Tab both move down; Shift+Tab moves up. All of them wrap around, as set by the
        // getters below.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            ExpandableTable.CYCLE_DOWN_KEY);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
            ExpandableTable.CYCLE_DOWN_KEY);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
            InputEvent.SHIFT_DOWN_MASK), ExpandableTable.CYCLE_UP_KEY);

        final ActionMap actionMap = this.getActionMap();

        // Every table's action map points to the same shared action instances.
        actionMap.put(ExpandableTable.COLLAPSE_KEY,
            ExpandableTable.getCollapseAction());
        actionMap.put(ExpandableTable.EXPAND_KEY,
            ExpandableTable.getExpandAction());
        actionMap.put(ExpandableTable.CYCLE_DOWN_KEY,
            ExpandableTable.getCycleDownAction());
        actionMap.put(ExpandableTable.CYCLE_UP_KEY,
            ExpandableTable.getCycleUpAction());
    }

    /**
     * Creates the shared action on first use. It is not synchronized.
     */
    private static Action getCollapseAction() {
        if (ExpandableTable.collapseAction == null) {
            ExpandableTable.collapseAction = new ExpandToggleAction(false);
        }
        return ExpandableTable.collapseAction;
    }

    private static Action getCycleDownAction() {
        if (ExpandableTable.cycleDownAction == null) {
            // Moves forward and wraps from the last row to the first.
            ExpandableTable.cycleDownAction = new RowCycleAction(false, true);
        }
        return ExpandableTable.cycleDownAction;
    }

    private static Action getExpandAction() {
        if (ExpandableTable.expandAction == null) {
            ExpandableTable.expandAction = new ExpandToggleAction(true);
        }
        return ExpandableTable.expandAction;
    }

    private static Action getCycleUpAction() {
        if (ExpandableTable.cycleUpAction == null) {
            // Moves backward and wraps from the first row to the last.
            ExpandableTable.cycleUpAction = new RowCycleAction(true, true);
        }
        return ExpandableTable.cycleUpAction;
    }

    /**
     * Tooltips are CustomToolTip instances tied to this table through setComponent.
     */
    public JToolTip createToolTip() {
        final JToolTip tip = new CustomToolTip();
        tip.setComponent(this);
        return tip;
    }

    static int getResizeMargin() {
        return ExpandableTable.RESIZE_MARGIN;
    }

    /**
     * Fixed column model to be used with this table: a toggle column followed
     * by a names and a values column.
     */
    static final class FixedColumnModel implements TableColumnModel {

        /**
         * getColumnIndex maps these identifiers to indexes 0, 1 and 2.
         */
        static final Object TOGGLE_ID = "toggle";

        static final Object NAMES_ID = "names";

        static final Object VALUES_ID = "values";

        /**
         * Model indexes 0, 1 and 2 match the three columns the model reports.
         */
        final TableColumn toggleColumn = new TableColumn(0);

        final TableColumn nameColumn;

        final TableColumn valueColumn;

        /**
         * Returned by getSelectionModel; setSelectionModel never replaces it.
         */
        ListSelectionModel selectionModel;

        /**
         * Constructor.
         */
        public FixedColumnModel() {
            super();
            this.toggleColumn.setIdentifier(FixedColumnModel.TOGGLE_ID);
            this.nameColumn = new TableColumn(1);
            this.nameColumn.setIdentifier(FixedColumnModel.NAMES_ID);
            this.valueColumn = new TableColumn(2);
            this.valueColumn.setIdentifier(FixedColumnModel.VALUES_ID);
            this.selectionModel = new DefaultListSelectionModel();
        }

        /**
         * Always three columns.
         */
        public int getColumnCount() {
            return 3;
        }

        /**
         * Column margin is one (1) pixel.
         */
        public int getColumnMargin() {
            return 1;
        }

        /**
         * Column selection is always empty, which matches getColumnSelectionAllowed returning
         * false.
         */
        public int getSelectedColumnCount() {
            return 0;
        }

        /**
         * Sums the three widths without adding any margin.
         */
        public int getTotalColumnWidth() {
            return this.toggleColumn.getWidth() + this.nameColumn.getWidth()
                + this.valueColumn.getWidth();
        }

        public boolean getColumnSelectionAllowed() {
            return false;
        }

        public int[] getSelectedColumns() {
            return new int[0];
        }

        /**
         * Walks the cumulative widths. With widths 20, 100 and 200: x=15 gives 0, x=50 gives 1,
         * x=300 gives 2, and x=320 or more gives -1, as does any negative x.
         */
        public int getColumnIndexAtX(final int x) {
            if (x < 0) {
                return -1;
            }

            final int col1w = this.toggleColumn.getWidth();
            if (x < col1w) {
                return 0;
            }

            final int col2w = this.nameColumn.getWidth();
            if (x < (col1w + col2w)) {
                return 1;
            }

            final int col3w = this.valueColumn.getWidth();
            if (x < (col1w + col2w + col3w)) {
                return 2;
            }

            return -1;
        }

        /**
         * These setters are ignored, so margin, order and selection settings stay fixed.
         */
        public void setColumnMargin(final int columnMargin) {
            // no-op
        }

        public void moveColumn(final int columnIndex, final int newIndex) {
            // no-op
        }

        public void setColumnSelectionAllowed(final boolean b) {
            // no-op
        }

        /**
         * Any identifier other than the three constants throws IllegalArgumentException.
         */
        public int getColumnIndex(final Object identifier) {
            if (FixedColumnModel.TOGGLE_ID.equals(identifier)) {
                return 0;
            } else if (FixedColumnModel.NAMES_ID.equals(identifier)) {
                return 1;
            } else if (FixedColumnModel.VALUES_ID.equals(identifier)) {
                return 2;
            } else {
                throw new IllegalArgumentException("Invalid column identifier: "
                    + identifier);
            }
        }

        /**
         * Each call returns a new enumeration. After the three columns, nextElement returns null
         * instead of throwing.
         */
        public Enumeration getColumns() {
            return new Enumeration() {

                int index = 0;

                public boolean hasMoreElements() {
                    return this.index < 3;
                }

                public Object nextElement() {
                    switch (this.index) {
                    case 0:
                        this.index++;
                        return toggleColumn;
                    case 1:
                        this.index++;
                        return nameColumn;
                    case 2:
                        this.index++;
                        return valueColumn;
                    default:
                        return null;
                    }
                }
            };
        }

        public ListSelectionModel getSelectionModel() {
            return this.selectionModel;
        }

        public void setSelectionModel(final ListSelectionModel newSelectionModel) {
            // no-op
        }

        /**
         * JTable registers itself here, but nothing is stored, so no column-model events ever
         * fire. After changing widths, ColumnResizer calls repaint itself.
         */
        public void addColumnModelListener(final TableColumnModelListener model) {
            // no-op
        }

        public void removeColumnModelListener(
            final TableColumnModelListener model) {
            // no-op
        }

        /**
         * Indexes outside 0–2 throw IllegalArgumentException.
         */
        public TableColumn getColumn(final int columnIndex) {
            switch (columnIndex) {
            case 0:
                return this.toggleColumn;
            case 1:
                return this.nameColumn;
            case 2:
                return this.valueColumn;
            default:
                throw new IllegalArgumentException("Invalid column index: "
                    + columnIndex);
            }
        }

        /**
         * The set of columns is fixed, so adding or removing a column always throws.
         */
        public void addColumn(final TableColumn aColumn) {
            throw new UnsupportedOperationException();
        }

        public void removeColumn(final TableColumn column) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Keeps two flags. The resizing flag means the pointer is in the resize strip and the cursor
     * shows E_RESIZE. The pressed flag means a press began in the strip while nothing was being
     * edited. A drag sets the names width to x minus the toggle width, and the values width to the
     * table width minus x.
     */
    final class ColumnResizer extends MouseAdapter implements MouseMotionListener {

        /**
         * Looked up once; the fixed model always returns the same column objects.
         */
        final TableColumn toggleColumn = ExpandableTable.this.getColumnModel()
            .getColumn(0);

        final TableColumn nameColumn = ExpandableTable.this.getColumnModel().getColumn(1);

        final TableColumn valueColumn = ExpandableTable.this.getColumnModel().getColumn(2);

        private final ExpandableTable owner;

        private boolean resizing = false;

        private boolean pressed = false;

        private int dragX = -1;

        private long pressTime;

        public ColumnResizer() {
            super();
            this.owner = ExpandableTable.this;
        }

        /**
         * Leaving the table ends resize mode unless a press is active, so a drag that started in
         * the strip survives a brief exit.
         */
        public void mouseExited(final MouseEvent e) {
            if (!this.isPressed()) {
                this.setResizing(false);
            }
        }

        /**
         * A press counts only when resize mode is already on and the pointer is in the strip. If a
         * cell is being edited, resize mode is dropped instead.
         */
        public void mousePressed(final MouseEvent e) {
            if (this.isResizing() && this.isOverResizeArea(e)) {
                if (!this.owner.isEditing()) {
                    this.markPressed();
                } else {
                    this.setResizing(false);
                }
            }
        }

        public void mouseReleased(final MouseEvent e) {
            if (this.isPressed()) {
                this.release();
                this.setResizing(false);
            }
        }

        /**
         * A drag is accepted only if x lies between minx and maxx; positions outside are ignored,
         * not clamped. With a toggle width of 20, minimum widths of 15, large maximum widths and a
         * table width of 400: minx = max(35, 400 - 100020) = 35 and maxx = min(100020, 365) = 365.
         * The 100000 cap keeps the additions below int overflow when a maximum width is
         * Integer.MAX_VALUE, TableColumn's default.
         */
        public void mouseDragged(final MouseEvent e) {
            if (this.isResizing() || this.isPressed()) {
                final Point p = e.getPoint();
                final int passedX = p.x;

                int minx = Math.max(
                    this.toggleColumn.getWidth() + this.nameColumn.getMinWidth(),
                    this.owner.getWidth()
                    - (Math.min(100000, this.valueColumn.getMaxWidth()) + this.toggleColumn.getWidth()));

                int maxx = Math.min(
                    this.toggleColumn.getWidth()
                    + Math.min(100000, this.nameColumn.getMaxWidth()),
                    this.owner.getWidth()
                    - (this.valueColumn.getMinWidth() + this.toggleColumn.getWidth()));

                if (!((passedX < minx) || (passedX > maxx))) {
                    this.dragX = p.x;
                    this.applyResize();
                }
            }
        }

        /**
         * Resize mode is on only when no cell is being edited and the pointer is in the strip.
         */
        public void mouseMoved(final MouseEvent e) {
            this.setResizing((!this.owner.isEditing()) && this.isOverResizeArea(e));
        }

        public boolean isResizing() {
            return this.resizing;
        }

        /**
         * Changes the cursor only when the flag actually changes, not on every mouse move.
         */
        public void setResizing(final boolean resizing) {
            if (this.resizing != resizing) {
                this.resizing = resizing;

                if (this.resizing) {
                    this.owner.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                } else {
                    this.owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }

        public boolean isPressed() {
            return this.pressed;
        }

        /**
         * Clears both flags and repaints the table.
         */
        public void reset() {
            this.pressed = false;
            this.setResizing(false);
            this.owner.repaint();
        }

        private void markPressed() {
            this.pressed = true;
            this.pressTime = System.currentTimeMillis();
        }

        /**
         * A release within 400 ms of the press applies the last dragX again; while dragX is still
         * at its initial -1, that only repaints. A later release calls reset.
         */
        private void release() {
            this.pressed = false;

            if ((System.currentTimeMillis() - this.pressTime) < 400L) {
                this.applyResize();
            } else {
                this.reset();
            }
        }

        private boolean isOverResizeArea(final MouseEvent e) {
            final int x = e.getPoint().x;
            return this.isOverResizeArea(x);
        }

        /**
         * The strip is strictly between boundary minus the margin and the boundary. With a toggle
         * width of 20 and a names width of 100, the boundary is 120, so x from 115 to 119
         * qualifies and 114 and 120 do not.
         */
        private boolean isOverResizeArea(final int x) {
            final int effective = this.toggleColumn.getWidth()
                + this.nameColumn.getWidth();
            if ((x > (effective - ExpandableTable.getResizeMargin()))
                && (x < effective)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A dragX outside 0 to the table width only triggers a repaint. Otherwise, with a table
         * width of 400, a toggle width of 20 and dragX 150, names becomes 130 and values 250.
         */
        private void applyResize() {
            if ((this.dragX < 0) || (this.dragX > this.owner.getWidth())) {
                this.owner.repaint();
                return;
            }

            final int newWidth2 = this.dragX - this.toggleColumn.getWidth();
            final int newWidth3 = this.owner.getWidth() - this.dragX;

            // Both columns are changed while holding the AWT tree lock. Preferred widths are set
            // as well because, in AUTO_RESIZE_LAST_COLUMN mode, JTable's layout sets the widths
            // from the preferred widths.
            synchronized (this.owner.getTreeLock()) {
                this.nameColumn.setWidth(newWidth2);
                this.nameColumn.setPreferredWidth(newWidth2);

                this.valueColumn.setWidth(newWidth3);
                this.valueColumn.setPreferredWidth(newWidth3);
            }

            this.owner.repaint();
        }
    }

    /**
     * With expand true the action opens the selected group; with false it closes it.
     */
    static final class ExpandToggleAction extends AbstractAction {

        final boolean expand;

        public ExpandToggleAction(final boolean expand) {
            this.expand = expand;
        }

        public void actionPerformed(final ActionEvent e) {
            final Object source = e.getSource();

            if (source instanceof ExpandableTable) {
                this.toggleExpanded((ExpandableTable) source);
            }
        }

        /**
         * Does nothing without a selection, on a leaf row, or when the group already has the
         * target visibility. The structure-changed event makes JTable clear its selection, so the
         * same row index is selected again afterwards. The group keeps that index because only
         * rows after it are added or removed.
         */
        private void toggleExpanded(final ExpandableTable table) {
            final int rowIndex = table.getSelectedRow();
            if (rowIndex < 0) {
                return;
            }

            final EditorContract node = (EditorContract) table.getValueAt(rowIndex,
                0);
            if (node.isReadable()) {
                final StateEditor group = (StateEditor) node;
                if (group.isVisible() != this.expand) {
                    group.setVisible(this.expand);

                    final TreeTableModel2 model = (TreeTableModel2) table.getModel();
                    model.fireTableStructureChanged();

                    table.getSelectionModel()
                        .setSelectionInterval(rowIndex, rowIndex);
                }
            }
        }
    }

    /**
     * The one-argument constructor does not wrap; the registered key actions use the wrapping
     * form.
     */
    static final class RowCycleAction extends AbstractAction {

        final boolean backward;

        final boolean wrap;

        public RowCycleAction(final boolean backward) {
            this(backward, false);
        }

        public RowCycleAction(final boolean backward, final boolean wrap) {
            super();
            this.backward = backward;
            this.wrap = wrap;
        }

        public void actionPerformed(final ActionEvent e) {
            final Object source = e.getSource();

            if (source instanceof ExpandableTable) {
                this.moveSelection((ExpandableTable) source);
            }
        }

        /**
         * Steps one row from the current selection. For example, with 5 rows, wrapping forward
         * from 4 gives 0 and backward from 0 gives 4. With no selection (-1), forward goes to row
         * 0 and backward wraps to the last row. The column passed here matches the rule that
         * changeSelection applies anyway.
         */
        private void moveSelection(final ExpandableTable table) {
            final TreeTableModel2 model = (TreeTableModel2) table.getModel();
            final int currentRow = table.getSelectedRow();

            if (this.backward) {
                int priorRow = currentRow - 1;
                if (priorRow < 0) {
                    if (!this.wrap) {
                        return;
                    } else {
                        priorRow = model.getRowCount() - 1;
                    }
                }

                final boolean isGroup = (model).isGroupRow(priorRow);
                table.changeSelection(priorRow, isGroup ? 0 : 2, false, false);
                return;
            }

            int nextRow = currentRow + 1;

            if (nextRow > (model.getRowCount() - 1)) {
                if (!this.wrap) {
                    return;
                } else {
                    nextRow = 0;
                }
            }

            final boolean isGroup = (model).isGroupRow(nextRow);
            table.changeSelection(nextRow, isGroup ? 0 : 2, false, false);
        }
    }

    /**
     * The model and the selection model are captured once, when the listener is constructed.
     */
    final class ToggleClickListener extends MouseAdapter {

        final TableColumn toggleColumn;

        final TreeTableModel2 model;

        final ListSelectionModel selectionModel;

        private final ExpandableTable owner;

        public ToggleClickListener() {
            super();
            this.owner = ExpandableTable.this;
            this.toggleColumn = this.owner.getColumnModel().getColumn(0);
            this.model = (TreeTableModel2) this.owner.getModel();
            this.selectionModel = this.owner.getSelectionModel();
        }

        /**
         * Acts only on presses in column 0 on a group row. Unlike ExpandToggleAction it always
         * flips the visibility, then fires a structure change and reselects the row, because that
         * event clears the selection.
         */
        public void mousePressed(final MouseEvent e) {
            final int column = this.owner.columnAtPoint(e.getPoint());
            if (0 != column) {
                return;
            }

            final int row = this.owner.rowAtPoint(e.getPoint());
            final EditorContract node = (EditorContract) this.model.getValueAt(row,
                0);

            if (!node.isReadable()) {
                return;
            }

            final StateEditor group = (StateEditor) node;
            group.setVisible(!group.isVisible());
            this.model.fireTableStructureChanged();
            this.selectionModel.setSelectionInterval(row, row);
        }
    }
}
