/*
 * A parameter panel for an inspection whose only setting is a reference type, picked from a
 * ReferenceTypeComboPanel2. The combo box's current value feeds both the property list and the
 * request made by createRequest, so both always use the same reference type.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.WeaklyReferencedRequest;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.combo.ReferenceTypeComboPanel2;
import com.zendeno.frontend.inspection.property.Property;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReferenceTypeInspection extends ParameterPanel {
    public static final String REFERENCE_TYPE_TITLE = "Reference type";

    private ReferenceTypeComboPanel2 referenceTypeCombo;

    public ReferenceTypeInspection(InspectionType type, RefreshHandler refreshHandler) {
        super(type, refreshHandler);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The combo box gets getContext() as its refresh handler, so each new selection triggers a
        // refresh.
        referenceTypeCombo = new ReferenceTypeComboPanel2(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Reference type:"));
        panel.add(referenceTypeCombo);
    }

    @Override
    protected void addProperties(List panels) {
        // The help text includes every ReferenceType value, joined by commas inside one pair of
        // quotes. The property value is read at call time.
        panels.add(new Property(REFERENCE_TYPE_TITLE, "referenceType", referenceTypeCombo.getSelectedType(), "The type of the reference for which the inspection will be calculated, one of "
                + "\"" + StringUtils.join(Arrays.asList(ReferenceType.values()), ",") + "\"."));
    }

    @Override
    public BaseMessage createRequest(int requestSerial) {
        // The request pairs the given serial with the reference type selected when this method is
        // called.
        return new WeaklyReferencedRequest(requestSerial, referenceTypeCombo.getSelectedType());

    }

}
