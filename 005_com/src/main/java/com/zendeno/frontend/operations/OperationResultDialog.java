/*
 * Shows an operation's return value in a 600 by 400 window. A non-empty String goes into a plain
 * TextPanel, and anything else goes into an OperationReturnView, including null, an empty String
 * or any other object.
 */
package com.zendeno.frontend.operations;

import com.welneria.framework.gui.TextPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.MBeanView;
import com.zendeno.frontend.d.display.ManagedWindow;

import javax.management.MBeanOperationInfo;
import javax.swing.JComponent;

public class OperationResultDialog extends ManagedWindow {
    private JComponent content;
    private MBeanView owner;

    public OperationResultDialog(MBeanView owner, MBeanOperationInfo info, Object returnValue) {
        super(owner.getOwnerWindow());

        this.owner = owner;

        // Content is chosen here, ahead of initialize(), and createContent only hands back this
        // field.
        if (returnValue instanceof String && !((String) returnValue).isEmpty()) {
            content = new TextPanel((String) returnValue);
        }
        else {
            content = new OperationReturnView(owner, info, returnValue);
        }

        initialize();
        // The dialog only shows a result, so there is nothing to cancel.
        getCancelButton().setVisible(false);
    }

    @Override
    protected int getDefaultWidth() {
        return 600;
    }

    @Override
    protected int getDefaultHeight() {
        return 400;
    }

    @Override
    protected JComponent createContent() {
        return content;
    }

    @Override
    protected String getTitleSuffix() {
        return owner.getDisplayName();
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("operation.result.title");
    }
}
