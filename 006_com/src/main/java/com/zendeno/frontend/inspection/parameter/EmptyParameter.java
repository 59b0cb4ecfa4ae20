/*
 * Parameters for inspections that need no input. The configuration area stays empty, so
 * createPanel omits the Configuration box. The only property is the inspection type entry that
 * createProperties adds, and the request carries just the step and the inspection kind.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.GroupingRequest;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.Property;

import java.util.List;

import javax.swing.JPanel;

public class EmptyParameter extends ParameterPanel {
    public EmptyParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected void addConfiguration(JPanel panel) {
    }

    @Override
    protected void addProperties(List<Property> properties) {
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new GroupingRequest(step, getInfo().getKind());
    }
}
