/*
 * Shows an EditableTableModel as a header-less, three-column tree table over a FixedColumnModel,
 * with one row selected at a time. A ColumnResizer and a ToggleClickListener handle the mouse.
 * Shared actions bound to Left, Right, Enter and Tab expand rows, collapse them and step through
 * them. Parent rows get their column 1 value painted across columns 1 and 2.
 */
package app.swing.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

final class TreeTable2 extends JTable {


    protected static final String collapseKey;
    protected static final String cycleDownKey;
    protected static final String cycleUpKey;
    protected static final String expandKey;
    static {
        collapseKey = "collapse";
        cycleDownKey = "cycleDown";
        cycleUpKey = "cycleUp";
        expandKey = "expand";
    }

    /**
     * Also the pixel tolerance that ColumnResizer allows before the column border.
     */
    private static final int indentWidth = 6;

    /**
     * Created lazily and shared by every table; each action finds its table from the event source.
     */
    protected static Action collapseAction;
    protected static Action expandAction;
    protected static Action cycleUpAction;
    protected static Action cycleDownAction;

    private final ColumnResizer resizer;


    public TreeTable2(EditableTableModel model) {
        super(model, new FixedColumnModel());
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        setTableHeader(null);
        setShowGrid(true);
        setFocusCycleRoot(true);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // resizer stays null until this point, including while JTable's constructor runs, and
        // changeSelection and processKeyEvent test for that.
        resizer = new ColumnResizer(this);
        addMouseListener(resizer);
        addMouseMotionListener(resizer);
        addMouseListener(new ToggleClickListener(this));
    }


    public Component prepareEditor(TableCellEditor editor, int row, int col) {
        Component c = super.prepareEditor(editor, row, col);
        repaint(getCellRect(row, col, false));
        return c;
    }


    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintHighlights(g);
    }


    private void paintHighlights(Graphics g) {
        EditableTableModel model = (EditableTableModel)getModel();
        for (int i = 0, n = getRowCount();i < n;i++) {
            if (!model.isParentRow(i)) {
                continue;
            }
            // Example: cells spanning x 0 to 20, 20 to 120 and 120 to 320 give a highlight from 20
            // to 320, painted with column 1's renderer and value over both cells.
            Rectangle cellRect = getCellRect(i, 1, false);
            cellRect.add(getCellRect(i, 2, false));
            if (g.hitClip(cellRect.x, cellRect.y, cellRect.width, cellRect.height)) {
                TableCellRenderer r = getCellRenderer(i, 1);
                Component c = r.getTableCellRendererComponent(this, getValueAt(i, 1), i == getSelectedRow(), false, i, 1);
                paintCell(g, c, cellRect);
            }
        }
    }


    private void paintCell(Graphics g, Component c, Rectangle r) {
        // The shared renderer component is moved to the target rectangle and the graphics origin
        // is shifted for painting. Both are put back afterwards.
        Rectangle bounds = c.getBounds();
        c.setBounds(r);
        g.translate(r.x, r.y);
        c.paint(g);
        g.translate(-r.x, -r.y);
        c.setBounds(bounds);
    }


    public void changeSelection(int selRow, int selCol, boolean toggle, boolean extend) {
        // Selection requests are ignored while the resize cursor is up or another row is being
        // edited, so a click on the column border changes nothing.
        if ((resizer != null && resizer.isHovering())
        || (isEditing() && getEditingRow() != selRow)) {
            return;
        }
        EditableTableModel model = (EditableTableModel)getModel();
        // The requested column is discarded: parent rows select column 0 and all other rows column
        // 2.
        selCol = model.isParentRow(selRow) ? 0 : 2;
        super.changeSelection(selRow, selCol, toggle, extend);
    }


    protected void processKeyEvent(KeyEvent e) {
        // Any key clears the hover state first, so keyboard navigation is not blocked by the hover
        // check in changeSelection.
        if (resizer != null && resizer.isHovering()) {
            resizer.setResizeCursor(false);
        }
        super.processKeyEvent(e);
    }


    public void updateUI() {
        super.updateUI();
        // JTable's constructor calls updateUI, so the bindings are installed on creation and put
        // back after every look-and-feel change.
        installKeyBindings();
    }


    protected void installKeyBindings() {
        InputMap im = getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), collapseKey);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), expandKey);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), cycleDownKey);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cycleDownKey);
        // Enter and Tab step down, this Tab variant steps up, and both directions wrap at the
        // ends.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 1), cycleUpKey);

        ActionMap am = getActionMap();
        am.put(collapseKey, getCollapseAction());
        am.put(expandKey, getExpandAction());
        am.put(cycleDownKey, getCycleDownAction());
        am.put(cycleUpKey, getCycleUpAction());
    }


    private static Action getCollapseAction() {
        if (collapseAction == null) {
            collapseAction = new ToggleExpandAction(false);
        }
        return collapseAction;
    }


    private static Action getCycleDownAction() {
        if (cycleDownAction == null) {
            cycleDownAction = new RowNavigateAction(false, true);
        }
        return cycleDownAction;
    }


    private static Action getExpandAction() {
        if (expandAction == null) {
            expandAction = new ToggleExpandAction(true);
        }
        return expandAction;
    }


    private static Action getCycleUpAction() {
        if (cycleUpAction == null) {
            cycleUpAction = new RowNavigateAction(true, true);
        }
        return cycleUpAction;
    }


    static int getIndentWidth() {
        return indentWidth;
    }


}
