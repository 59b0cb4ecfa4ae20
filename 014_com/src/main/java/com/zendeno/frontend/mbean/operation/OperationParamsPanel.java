/*
 * Asks the user for the parameters of an MBean operation in a dialog over the view's host panel.
 * The form is built from the parameter list. When the user confirms, the form's values are
 * converted and stored, and the caller reads them afterwards with getValues(). A conversion error
 * shows a message and keeps the dialog open.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.mbean.ConversionException;
import com.zendeno.mbean.OperationParam;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.jmx.mbean.browser.OperationParamsForm;
import com.zendeno.frontend.widgets.DialogHolder;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class OperationParamsPanel extends DialogHolder {
    private MBeanOperationsView view;
    private OperationParamsForm form;
    private List<OperationParam> parameters;
    private List<Object> values;

    public OperationParamsPanel(MBeanOperationsView view, List<OperationParam> parameters) {
        super(view.getHostPanel());

        this.view = view;
        this.parameters = parameters;

        // view and parameters must be set before createDialog(), because getSubtitle and
        // createContent read them.
        createDialog();
    }

    public List<Object> getValues() {
        // This stays null until canConfirm has converted the form values successfully.
        return values;
    }

    @Override
    protected String getSubtitle() {
        return view.getSubtitleText();
    }

    @Override
    protected String getTitle() {
        return "Enter Operation Parameters";
    }

    @Override
    protected JComponent createContent() {
        // The form is kept in a field as well as returned, because canConfirm reads its values
        // later.
        return form = new OperationParamsForm(parameters);
    }

    @Override
    protected int getPreferredWidth() {
        return -1;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected boolean canConfirm() {
        try {
            // The values are stored before super.canConfirm() is checked, so they are set even
            // when the base check then refuses.
            this.values = form.getValues();
            return super.canConfirm();
        } catch (ConversionException e) {
            // A ConversionException leads to an error message over the dialog window, and
            // returning false keeps the dialog open so the input can be corrected.
            IconLoader.showMessage(getWindow(), "Conversion error", e.getMessage(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
