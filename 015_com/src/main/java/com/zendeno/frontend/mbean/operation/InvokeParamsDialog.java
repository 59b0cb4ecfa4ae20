/*
 * Collects argument values for an MBean operation through a ParameterEditorPanel built from the
 * given parameter descriptions. On submit, the editor's values are converted. A
 * ConversionException shows an error message and keeps the dialog open. Otherwise the converted
 * list is stored and the base validation decides whether the dialog closes. The owner reads
 * getValues after an uncancelled close.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.view.BaseDialog;
import com.zendeno.frontend.views.jmx.mbean.ParameterEditorPanel;
import com.zendeno.openmbean.ConversionException;
import com.zendeno.openmbean.ParameterInfo;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class InvokeParamsDialog extends BaseDialog {

    private OperationsTable table;
    private ParameterEditorPanel editorPanel;
    private List<ParameterInfo> parameterInfos;
    private List<Object> values;

    public InvokeParamsDialog(OperationsTable table, List<ParameterInfo> parameterInfos)
    {
        super(table.getContext());
        this.table = table;
        this.parameterInfos = parameterInfos;
        setupDialog();
    }

    public List<Object> getValues()
    {
        // Null until a submit has converted the values successfully.
        return values;
    }

    @Override
    protected String getContextName()
    {
        return table.getDisplayName();
    }

    @Override
    protected String getDialogTitle() {
        return "Enter Operation Parameters";
    }

    @Override
    protected JComponent createContent()
    {
        editorPanel = new ParameterEditorPanel(parameterInfos);
        return editorPanel;
    }

    @Override
    protected int getDialogWidth()
    {
        return -1;
    }

    @Override
    protected int getDialogHeight()
    {
        return -1;
    }

    @Override
    protected boolean validateAndSubmit()
    {
        try {
            // values is assigned before the base check, so it can hold converted values even when
            // super.validateAndSubmit returns false.
            values = editorPanel.convertValues();
            return super.validateAndSubmit();
        } catch (ConversionException pe) {
            DialogUtil.showMessage(getDialogParent(), "Conversion error", pe.getMessage(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
