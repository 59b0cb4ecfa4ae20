/*
 * Lets the user pick a primitive wrapper type from an ObjectTypeComboPanel and sends it in a
 * PrimitiveWrappersRequest. Unlike the array variants, this request carries no inspection kind.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.PrimitiveWrappersRequest;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.combo.ObjectTypeComboPanel;
import com.zendeno.frontend.inspection.property.Property;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PrimitiveWrapperTypeParameter extends ParameterPanel {
    public static final String PRIMITIVE_WRAPPER_LABEL = "Primitive wrapper type";
    private ObjectTypeComboPanel wrapperTypeEditor;

    public PrimitiveWrapperTypeParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Created after the base widgets during construction. The field has no initializer, so
        // this assignment survives subclass field initialization.
        wrapperTypeEditor = new ObjectTypeComboPanel(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Primitive wrapper type:"));
        panel.add(wrapperTypeEditor);
    }

    @Override
    public void addProperties(List<Property> properties) {
        // The selected type is both key and value, so the shown text and the attribute both come
        // from it; an enum writes its constant name as the attribute. The description lists the
        // primitive types without the Object entry the array parameters offer.
        properties.add(new Property(PRIMITIVE_WRAPPER_LABEL, "primitiveWrapperType", wrapperTypeEditor.getSelectedType(),
                "The primitive type for which the inspection will be calculated. One of \"" + StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new PrimitiveWrappersRequest(step, wrapperTypeEditor.getSelectedType());
    }
}
