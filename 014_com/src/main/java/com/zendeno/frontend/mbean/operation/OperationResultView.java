/*
 * Shows an operation's return value as an attribute tree. It builds a result node from the
 * operation's descriptor and the value, and turns off the popup menu and ObjectName support.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.mbean.DescriptorUtil;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

import javax.management.MBeanOperationInfo;

public class OperationResultView extends MBeanAttributesPanel {
    public OperationResultView(MBeanBrowser handler, MBeanOperationInfo operationInfo, Object result) {
        super(handler, "MBean operation return value");

        // The tree is populated before buildLayout() lays out the panel.
        populate(DescriptorUtil.createResultNode(operationInfo.getDescriptor(), result, this));

        buildLayout();
    }

    @Override
    protected ToolbarAction createPopupMenu() {
        // Returning null means result rows have no popup menu.
        return null;
    }

    @Override
    protected boolean supportsObjectName() {
        return false;
    }
}
