/*
 * Lists an MBean's operations and invokes the selected one. refreshOperations receives new MBean
 * info, passes its operations to the row model and tries to keep the previously selected operation
 * selected. invokeSelectedOperation is reached through InvokeAction. It gathers arguments in an
 * InvokeParamsDialog when the operation has parameters, then hands them to the operation invoker.
 * The table also acts as the SignatureStyle that writes styled-label markup for signatures. It
 * supplies the column set and the right-hand model, while its left model is null.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.GuiAction;
import com.welneria.framework.gui.StyledLabelUtil;
import com.google.common.collect.Lists;
import com.zendeno.core.session.mbean.MBeanInfoResponse;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.view.table.ColumnSet;
import com.zendeno.frontend.ui.view.table.ViewModel;
import com.zendeno.frontend.views.jmx.MBeanView;
import com.zendeno.frontend.views.jmx.mbean.MBeanInfoListener;
import com.zendeno.frontend.views.jmx.mbean.MBeanTable;
import com.zendeno.frontend.views.jmx.mbean.operation.action.InvokeAction;
import com.zendeno.openmbean.NonOpenTypeException;
import com.zendeno.openmbean.OperationInfoUtil;
import com.zendeno.openmbean.ParameterInfo;
import com.zendeno.openmbean.SignatureStyle;

import java.util.Collections;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;

public class OperationsTable extends MBeanTable implements SignatureStyle, MBeanInfoListener {

    /**
     * Arrow and non-breaking space characters used by appendArrow.
     */
    private static final char ARROW = (char)  0x2192;
    private static final char NBSP = (char) 0xA0;

    public OperationsTable(MBeanView owner)
    {
        super(owner, "MBean operations");
    }

    @Override
    protected GuiAction createToolbarAction()
    {
        return new InvokeAction(this);
    }

    @Override
    protected boolean isRowSelected()
    {
        return getTable().getSelectedRow() > -1;
    }

    @Override
    protected boolean canInvoke()
    {
        // Invoking needs only a selected row; nothing else is checked here.
        return isRowSelected();
    }

    @Override
    public void refreshOperations(MBeanInfoResponse response)
    {
        OperationsModel model = (OperationsModel) getRowModel();
        JTable table = getTable();

        // A mutable copy is needed because OperationsModel.addRows appends to the list it
        // receives.
        List<MBeanOperationInfo> infoCopy = Lists.newArrayList(response.getMBeanInfo().getOperations());

        // The selected operation is captured before the rows change, because the same row index
        // may point elsewhere afterwards.
        int row = table.getSelectedRow();
        MBeanOperationInfo operationInfo = null;
        if (row > -1) {
            operationInfo = (MBeanOperationInfo) model.getRowObject(row);
        }

        model.addRows(infoCopy);

        if (operationInfo != null) {
            // Looks the same operation up in the new rows; when it is gone, a selection change is
            // fired with false instead of selecting another row.
            int newRow = model.getRowIndex(operationInfo);
            if (newRow > -1) {
                table.getSelectionModel().setSelectionInterval(newRow, newRow);
            } else {
                fireSelectionChanged(false);
            }
        }
    }

    protected OperationsColumnSet createTableModelWrapper()
    {
        return new OperationsColumnSet(this);
    }

    protected OperationsModel createOperationsModel()
    {
        return new OperationsModel(this);
    }

    protected OperationsModel createOptionalModel() {
        return null;
    }

    public void invokeSelectedOperation()
    {
        int viewRow = getTable().getSelectedRow();
        if (viewRow > -1) {
            OperationsModel model = (OperationsModel) getRowModel();
            MBeanOperationInfo operationInfo = (MBeanOperationInfo) model.getRowObject(viewRow);
            try {
                List<ParameterInfo> infos = OperationInfoUtil.getParameters(operationInfo, this);
                List valueList;
                // An operation without parameters skips the dialog and is invoked with an empty
                // list.
                if (infos.size() > 0) {
                    InvokeParamsDialog dialog = new InvokeParamsDialog(this, infos);
                    dialog.setDialogVisible(true);
                    if (dialog.isCanceled()) {
                        // user cancelled
                        return;
                    }

                    valueList = dialog.getValues();
                } else {
                    valueList = Collections.emptyList();
                }

                getOperationInvoker().invoke(operationInfo, valueList);
            } catch (NonOpenTypeException uoe)  {
                // A NonOpenTypeException anywhere in the try block ends in this warning instead of
                // an invocation result.
                DialogUtil.showMessage(this,
                    "Unknown types found",
                    "Cannot invoke operation because the parameters are not all open types",
                    JOptionPane.WARNING_MESSAGE
                );
            }
        }
    }

    @Override
    public void appendOpenTag(StringBuilder sb)
    {
        // Opens a styled-label run; appendGreyFormat closes one with a grey foreground.
        sb.append('{');
    }

    @Override
    public void appendGreyFormat(StringBuilder sb)
    {
        sb.append(":f:(128,128,128)}");
    }

    @Override
    public void appendArrow(StringBuilder sb)
    {
        // The separator is wrapped in non-breaking spaces. When the font can render the arrow, the
        // current run is closed as grey, the arrow gets its own grey run with the extra b flag,
        // and a new run is opened: NBSP ":f:(128,128,128)}{" arrow ":b,f:(128,128,128)}{" NBSP.
        // Otherwise the output is plain NBSP "->" NBSP.
        sb.append(NBSP);
        // use the arrow glyph only if the label font can render it
        if (UIManager.getFont("Label.font").canDisplay(ARROW)) {
            appendGreyFormat(sb);
            sb.append('{').append(ARROW).append(":b,f:(128,128,128)}");
            appendOpenTag(sb);
        } else {
            sb.append("->");
        }
        sb.append(NBSP);
    }

    @Override
    public void appendText(StringBuilder sb, String text)
    {
        // Escapes the text so characters that carry meaning in the styled-label markup are shown
        // literally.
        sb.append(StyledLabelUtil.escape(text));
    }


    @Override
    protected ColumnSet createTableModel()
    {
        return createTableModelWrapper();
    }

    @Override
    protected ViewModel createLeftModel()
    {
        return createOptionalModel();
    }

    @Override
    protected ViewModel createRightModel()
    {
        return createOperationsModel();
    }
}
