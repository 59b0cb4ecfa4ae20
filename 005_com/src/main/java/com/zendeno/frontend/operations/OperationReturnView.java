/*
 * Read-only view of an operation's return value, with no primary action and editing turned off.
 */
package com.zendeno.frontend.operations;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.MBeanView;
import com.zendeno.frontend.sections.mbean.views.value.ValueView;
import com.zendeno.jmx.ValueModelBuilder;

import javax.management.MBeanOperationInfo;

public class OperationReturnView extends ValueView {
    public OperationReturnView(MBeanView mbeanView, MBeanOperationInfo operation, Object returnValue) {
        super(mbeanView, FrontendMessages.getMessage("mbean.operation.return.value.view.title"));

        // The operation's descriptor decides how the returned object is turned into a value model,
        // and updateView then redraws the view from that model.
        setValueModel(ValueModelBuilder.buildFromDescriptor(operation.getDescriptor(), returnValue, this));
        updateView();
    }

    @Override
    protected ToolbarAction createPrimaryAction() {
        return null;
    }

    @Override
    protected boolean supportsEditing() {
        return false;
    }
}
