/*
 * Lists an MBean's operations in a table and invokes the selected one. updateData reloads the rows
 * from the bean info and keeps the selection where it can. invokeOperation asks for arguments
 * through OperationParametersDialog when there are parameters, then hands them to the MBean
 * controller. The view also serves as the SignatureStyler for OperationColumn, building markup
 * that styles parts of a signature separately.
 */
package com.zendeno.frontend.operations;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.google.common.collect.Lists;
import com.zendeno.core.mbeandata.MBeanData;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.MBeanView;
import com.zendeno.frontend.sections.mbean.views.BaseMBeanView;
import com.zendeno.frontend.sections.mbean.views.ViewCallbacks;
import com.zendeno.frontend.invoke.InvokeOperationAction;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.display.grid.filter.FilterMenu;
import com.zendeno.jmx.OperationInfoUtil;
import com.zendeno.jmx.OperationParameter;
import com.zendeno.jmx.SignatureStyler;
import com.zendeno.telemetry2.UnknownTypeException;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;

public class OperationsView extends BaseMBeanView implements SignatureStyler, ViewCallbacks {
    /**
     * Non-breaking spaces keep the arrow attached to the surrounding text when the label wraps.
     */
    private static final char NBSP = '\u00A0';
    private static final char ARROW = '\u2192';

    public OperationsView(MBeanView mbeanView) {
        super(mbeanView, FrontendMessages.getMessage("mbean.operations.view.title"));
    }

    @Override
    protected ToolbarAction createPrimaryAction() {
        return new InvokeOperationAction(this);
    }

    @Override
    protected boolean isPrimaryActionEnabled() {
        // getSelectedRow returns -1 when nothing is selected, so invoking and double-click stay
        // off without a selection.
        return getTable().getSelectedRow() > -1;
    }

    @Override
    protected boolean isDoubleClickEnabled() {
        return isPrimaryActionEnabled();
    }

    @Override
    public void updateData(MBeanData mbeanData) {
        OperationsTable operationsTable = (OperationsTable) getTableModel();
        JTable table = getTable();

        ArrayList<MBeanOperationInfo> operations = Lists.newArrayList(mbeanData.getBeanInfo().getOperations());

        // The selection is read before setRows because the index belongs to the old row list.
        int selectedRow = table.getSelectedRow();
        MBeanOperationInfo selectedOperation = (selectedRow > -1) ? operationsTable.getRowObject(selectedRow) : null;

        operationsTable.setRows(operations);

        // restore the previous selection if the operation still exists
        if (selectedOperation != null) {
            // The lookup relies on MBeanOperationInfo.equals, which compares name, signature,
            // return type and other fields, so an equal info object in the refreshed data still
            // matches. When it is gone, the actions are turned off.
            int row = operationsTable.indexOf(selectedOperation);
            if (row > -1) {
                table.getSelectionModel().setSelectionInterval(row, row);
            }
            else {
                setActionsEnabled(false);
            }
        }
    }

    protected OperationsShowProvider createShowProvider() {
        return new OperationsShowProvider(this);
    }

    protected OperationsTable createTable() {
        return new OperationsTable(this);
    }

    protected OperationsTable createFallbackTable() {
        return null;
    }

    public void invokeOperation() {
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow > -1) {
            SortableTableModel2 tableModel = (SortableTableModel2) getTableModel();
            MBeanOperationInfo operation = (MBeanOperationInfo) tableModel.getRowObject(selectedRow);

            try {
                // getParameters may throw UnknownTypeException; the catch below shows a warning
                // and skips the invocation.
                List<OperationParameter> parameterTypes = OperationInfoUtil.getParameters(operation, this);
                List<Object> parameters = null;

                // With no parameters the dialog is skipped and an empty list is passed instead.
                if (parameterTypes.size() > 0) {
                    OperationParametersDialog dialog = new OperationParametersDialog(this, parameterTypes);
                    dialog.setVisible2(true);
                    if (dialog.isDisplayed()) {
                        // canceled
                        return;
                    }

                    parameters = dialog.getValues();
                }
                else {
                    parameters = Collections.emptyList();
                }

                getMBeanController().invoke(operation, parameters);
            }
            catch (UnknownTypeException e) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("unknown.types.found.alert"),
                    FrontendMessages.getMessage("unknown.types.found.message"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    @Override
    public void beginSecondaryText(StringBuilder buffer) {
        buffer.append('{');
    }

    @Override
    public void endSecondaryText(StringBuilder buffer) {
        // Closes the span opened by beginSecondaryText and attaches the style triple. For example,
        // begin, then "int", then end yields {int:f:(128,128,128)}.
        buffer.append(":f:(128,128,128)}");
    }

    @Override
    public void appendArrow(StringBuilder buffer) {
        buffer.append(NBSP);

        Font labelFont = UIManager.getFont("Label.font");

        // If the label font can draw the arrow, the open secondary span is closed, the arrow gets
        // its own bold span, and a new secondary span is reopened so the caller's later
        // endSecondaryText still pairs up. Otherwise plain "->" stays inside the current span.
        // With the arrow available the output is NBSP, ":f:(128,128,128)}",
        // "{→:b,f:(128,128,128)}", "{", NBSP.
        if (labelFont.canDisplay(ARROW)) {
            endSecondaryText(buffer);
            buffer.append("{");
            buffer.append(ARROW);
            buffer.append(":b,f:(128,128,128)}");
            beginSecondaryText(buffer);
        }
        else {
            buffer.append("->");
        }

        buffer.append(NBSP);
    }

    @Override
    public void appendEscaped(StringBuilder buffer, String text) {
        // Text goes through escapeText so it is not mixed raw into the markup built by the other
        // styler methods.
        buffer.append(StyledLabelUtil.escapeText(text));
    }

    @Override
    protected FilterMenu createFilterProvider() {
        return createShowProvider();
    }

    @Override
    protected SortableTableModel2 createSecondaryTableModel() {
        return createFallbackTable();
    }

    @Override
    protected SortableTableModel2 createTableModel() {
        return createTable();
    }
}
