/*
 * Parameters for an inspection bound to one fixed class, the servlet HttpSession interface. It
 * takes no input, so the panel shows no Configuration box and has no property beyond the
 * inspection type. Each request names that class together with the step and the inspection kind.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.NameRequest;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.Property;

import java.util.List;

import javax.swing.JPanel;

public class HttpSessionParameter extends ParameterPanel {
    public HttpSessionParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new NameRequest(step, getInfo().getKind(), "javax.servlet.http.HttpSession");
    }

    @Override
    protected void addConfiguration(JPanel panel) {
    }

    @Override
    protected void addProperties(List<Property> properties) {
    }
}
