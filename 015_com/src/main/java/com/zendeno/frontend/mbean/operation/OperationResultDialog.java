/*
 * Shows the value returned by an MBean operation in a 600 by 400 dialog whose cancel button is
 * hidden. The content is chosen in the constructor, before setupDialog, so createContent can
 * simply return it.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.ReadOnlyTextPane;
import com.zendeno.frontend.ui.view.BaseDialog;
import com.zendeno.frontend.views.jmx.MBeanView;

import javax.management.MBeanOperationInfo;
import javax.swing.JComponent;

public class OperationResultDialog extends BaseDialog {
    private MBeanView owner;
    private JComponent content;

    public OperationResultDialog(MBeanView owner, MBeanOperationInfo info, Object result)
    {
        super(owner.getContext());
        this.owner = owner;

        // non-empty string results are shown as plain text, everything else as a value view
        if (result instanceof String && !((String) result).isEmpty()) {
            content = new ReadOnlyTextPane((String) result);
        } else {
            // Covers null, empty strings and every non-string result; for example both an Integer
            // 5 and "" go to the tree view.
            content = new OperationReturnValueDialog(owner, info, result);
        }

        setupDialog();
        getCancelButton().setVisible(false);
    }

    @Override
    protected int getDialogWidth() {
        return 600;
    }

    @Override
    protected int getDialogHeight() {
        return 400;
    }

    @Override
    protected JComponent createContent() {
        return content;
    }

    @Override
    protected String getContextName() {
        return owner.getDisplayName();
    }

    @Override
    protected String getDialogTitle() {
        return "Operation Result";
    }
}
