/*
 * Shows the return value of an invoked MBean operation in a 600 by 400 dialog with no Cancel
 * button. The constructor picks the content before the dialog is built: a text panel for non-empty
 * strings, and a result tree view for anything else.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.TextContentPanel;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.widgets.DialogHolder;

import javax.management.MBeanOperationInfo;
import javax.swing.JComponent;

public class OperationResultPanel extends DialogHolder {
    private JComponent content;
    private MBeanBrowser owner;

    public OperationResultPanel(MBeanBrowser owner, MBeanOperationInfo operationInfo, Object value) {
        super(owner.getHostPanel());

        this.owner = owner;

        // non-empty strings are shown as plain text, anything else as an attribute tree
        if (value instanceof String && !((String) value).isEmpty()) {
            content = new TextContentPanel((String) value);
        } else {
            content = new OperationResultView(owner, operationInfo, value);
        }

        // content must be assigned before createDialog(), because createContent only returns this
        // field.
        createDialog();

        // The Cancel button is hidden after the dialog is built, so the dialog offers no cancel
        // choice.
        getCancelButton().setVisible(false);
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 400;
    }

    @Override
    protected JComponent createContent() {
        return content;
    }

    @Override
    protected String getSubtitle() {
        return owner.getSubtitleText();
    }

    @Override
    protected String getTitle() {
        return "Operation Result";
    }
}
