/*
 * Window that collects argument values for an operation before it is invoked. ParametersPanel
 * builds the input fields from the parameter list. The window may close only once parseValues
 * succeeds, and the caller then reads the parsed list through getValues.
 */
package com.zendeno.frontend.operations;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.views.ParametersPanel;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.telemetry2.ConversionException;
import com.zendeno.jmx.OperationParameter;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class OperationParametersDialog extends ManagedWindow {
    private OperationsView operationView;
    private ParametersPanel parametersPanel;
    private List<OperationParameter> parameters;
    /**
     * Null until a close attempt parses successfully; OperationsView reads it after showing the
     * dialog and passes it to the MBean controller.
     */
    private List<Object> values;

    public OperationParametersDialog(OperationsView operationView, List<OperationParameter> parameters) {
        super(operationView.getOwnerWindow());

        // Both fields are assigned before initialize() runs, so the overridden hooks such as
        // createContent and getTitleSuffix can already use them.
        this.operationView = operationView;
        this.parameters = parameters;

        initialize();
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    protected String getTitleSuffix() {
        return operationView.getDisplayName();
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("enter.operation.parameters.title");
    }

    @Override
    protected JComponent createContent() {
        parametersPanel = new ParametersPanel(parameters);
        return parametersPanel;
    }


    @Override
    protected int getDefaultWidth() {
        return -1;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected boolean isCloseAllowed() {
        // On a ConversionException the message is shown and false keeps the dialog open so the
        // input can be corrected, and values keeps whatever it held before.
        try {
            values = parametersPanel.parseValues();
            return super.isCloseAllowed();
        }
        catch (ConversionException e) {
            DialogUtil.showMessage(getDialog(), FrontendMessages.getMessage("conversion.error.alert"),
                    e.getMessage(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
