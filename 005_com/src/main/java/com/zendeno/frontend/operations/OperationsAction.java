/*
 * Action registered under the key "operations" that opens the operations view for the current
 * MBean, with a localized name and a small icon.
 */
package com.zendeno.frontend.operations;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.views.BaseMBeanAction;
import com.zendeno.frontend.sections.mbean.views.ContentPanelBase;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.Icon;

public class OperationsAction extends BaseMBeanAction {
    public static final String OPERATIONS_KEY = "operations";
    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon operationsIcon = DialogUtil.getIcon("mbean_operations_16.png");

    public OperationsAction(ContentPanelBase contentPanel) {
        super(contentPanel, OPERATIONS_KEY);

        setName4(FrontendMessages.getMessage("operations.action"));
        putValue(SMALL_ICON, operationsIcon);
    }

    /**
     * Kept apart from createViewPanel so a subclass can return a different OperationsView without
     * changing the panel hook.
     */
    protected OperationsView createView() {
        return new OperationsView(getMBeanView());
    }

    @Override
    protected ViewPanel createViewPanel() {
        return createView();
    }
}
