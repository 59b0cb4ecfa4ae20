/*
 * Shows the operations of one MBean in a single-column table and invokes the selected one.
 * refresh() rebuilds the rows from each new snapshot and keeps the selection on the same operation
 * where possible. invokeSelectedOperation() reads the operation's parameters, asks for their
 * values in a dialog when there are any, and passes the values to the invoker. The view also
 * writes styled-label markup used to describe operations, through its tag, arrow and text methods.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.google.common.collect.Lists;
import com.zendeno.mbean.OpenTypeException;
import com.zendeno.mbean.OperationsUtil;
import com.zendeno.mbean.StyledText;
import com.zendeno.core.data.mbean.MBeanSnapshot;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.jmx.mbean.browser.MBeanTableView;
import com.zendeno.frontend.jmx.mbean.browser.StyledTextSink;
import com.zendeno.frontend.jmx.mbean.browser.operation.popup.OperationsPopupMenu;
import com.zendeno.frontend.table.ColumnFilterButton;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.Collections;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;

public class MBeanOperationsView extends MBeanTableView implements StyledText, StyledTextSink {
    private static final char ARROW = '\u2192';
    /**
     * Code point 160 is the no-break space, placed around the arrow so the arrow stays on the same
     * line as its neighbours.
     */
    private static final char NBSP = 160;

    public MBeanOperationsView(MBeanBrowser handler) {
        super(handler, "MBean operations");
    }

    @Override
    protected ToolbarAction createPopupMenu() {
        return new OperationsPopupMenu(this);
    }

    @Override
    protected boolean hasSelectedRow() {
        // JTable returns -1 when no row is selected.
        return getTable().getSelectedRow() > -1;
    }

    @Override
    protected boolean canInvoke() {
        return hasSelectedRow();
    }

    @Override
    public void refresh(MBeanSnapshot snapshot) {
        OperationsRows model = (OperationsRows) getRowModel();

        JTable table = getTable();
        List operations = Lists.newArrayList(snapshot.getMBeanInfo().getOperations());
        // The selected operation is read before defineColumns rebuilds the rows, because row
        // indices can shift once the rows are rebuilt.
        int row = table.getSelectedRow();
        MBeanOperationInfo selection = null;
        if (row > -1) {
            selection = (MBeanOperationInfo) model.getRowValue(row);
        }

        model.defineColumns(operations);

        // restore the previous selection if that operation still exists
        if (selection != null) {
            // The operation is looked up again by value, so the same operation is selected again
            // even if it now sits at another index.
            int index = model.indexOfRow(selection);
            if (index > -1) {
                table.getSelectionModel().setSelectionInterval(index, index);
            } else {
                // If the old operation is gone, auto-select is turned off rather than moving the
                // selection to some other row.
                setAutoSelectEnabled(false);
            }
        }
    }

    protected ColumnFilterButton createOperationModel() {
        return new OperationsColumnModel(this);
    }

    protected OperationsRows createDefaultRowFactory() {
        return new OperationsRows(this);
    }

    protected OperationsRows createDetailRowFactory() {
        // Returning null means the view has no detail row factory.
        return null;
    }

    public void invokeSelectedOperation() {
        int row = getTable().getSelectedRow();
        if (row > -1) {
            MBeanOperationInfo info = (MBeanOperationInfo) ((OperationsRows) getRowModel()).getRowValue(row);

            try {
                // OpenTypeException thrown here, when a parameter is not an open type, is caught
                // below and stops the invocation.
                List params = OperationsUtil.getOperationParams(info, this);
                List paramValues;

                if (params.size() > 0) {
                    OperationParamsPanel panel = new OperationParamsPanel(this, params);
                    panel.setDialogVisible(true);
                    // If the dialog is still showing when setDialogVisible returns, no values are
                    // read and nothing is invoked.
                    if (panel.isShowing()) {
                        return;
                    }

                    paramValues = panel.getValues();
                } else {
                    // An operation with no parameters is invoked at once with an empty list, and
                    // no dialog is shown.
                    paramValues = Collections.emptyList();
                }

                getInvoker().invoke(info, paramValues);
            } catch (OpenTypeException e) {
                IconLoader.showMessage(this, "Unknown types found", "Cannot invoke operation because the parameters are not all open types", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    @Override
    public void appendOpenTag(StringBuilder out) {
        // Each styled segment opens with '{' and is closed by appendCloseTag.
        out.append('{');
    }

    @Override
    public void appendCloseTag(StringBuilder out) {
        out.append(":f:(128,128,128)}");
    }

    /**
     * With the arrow glyph, "a→b" is built as "a", NBSP, the close tag, "{→:b,f:(128,128,128)}",
     * "{", NBSP, "b". The open segment is closed, the arrow gets a segment of its own, and a new
     * segment is opened. Without the glyph, "->" stays inside the current segment.
     */
    @Override
    public void appendArrow(StringBuilder out) {
        out.append(NBSP);
        // fall back to an ASCII arrow if the label font lacks the glyph
        if (UIManager.getFont("Label.font").canDisplay(ARROW)) {
            appendCloseTag(out);
            out.append('{');
            out.append(ARROW);
            out.append(":b,f:(128,128,128)}");
            appendOpenTag(out);
        } else {
            out.append("->");
        }
        out.append(NBSP);
    }

    @Override
    public void appendText(StringBuilder out, String text) {
        // Text is passed through StyledLabelUtil.escape before it is appended, because it is
        // placed inside the markup built by the tag methods.
        out.append(StyledLabelUtil.escape(text));
    }

    @Override
    protected ColumnFilterButton createTableModel() {
        // The base class's factory methods are routed to the operation-specific ones below, and
        // subclasses can override those.
        return createOperationModel();
    }

    @Override
    protected SortableTableModel createDetailFactory() {
        return createDetailRowFactory();
    }

    @Override
    protected SortableTableModel createRowFactory() {
        return createDefaultRowFactory();
    }
}
