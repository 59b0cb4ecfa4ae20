/*
 * Read-only attribute tree showing an operation's result; the root node is built from the
 * operation's descriptor and the result value. No toolbar action is created and editing is
 * disabled.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.GuiAction;
import com.zendeno.frontend.views.jmx.MBeanView;
import com.zendeno.frontend.views.jmx.mbean.attribute.AttributeTreeView;
import com.zendeno.openmbean.OpenValueNodes;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;

public class OperationReturnValueDialog extends AttributeTreeView {
    public OperationReturnValueDialog(MBeanView owner, MBeanOperationInfo mbeanOperationInfo, Object result)
    {
        super(owner, "MBean operation return value");
        Descriptor descriptor = mbeanOperationInfo.getDescriptor();
        // The root is set before updateView, so the first render already shows the result.
        setRootNode(OpenValueNodes.createNode(descriptor, result, this));
        updateView();
    }

    @Override
    protected GuiAction createToolbarAction()
    {
        return null;
    }

    @Override
    protected boolean allowsEditing()
    {
        return false;
    }
}
