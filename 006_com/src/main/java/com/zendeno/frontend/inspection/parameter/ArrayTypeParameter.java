/*
 * Lets the user pick an array element type in a combo panel and turns that choice into a property
 * and an AllocationKindRequest. The base constructor calls createComponents, which adds the combo
 * after the shared widgets. addConfiguration, addProperties and createRequest then all read that
 * same combo's selection.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.AllocationKindRequest;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.combo.ReferenceTypeComboPanel;
import com.zendeno.frontend.inspection.property.Property;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeParameter extends ParameterPanel {
    public static final String ARRAY_TYPE_LABEL = "Array type";
    private ReferenceTypeComboPanel arrayTypeEditor;

    public ArrayTypeParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Runs from the ParameterPanel constructor, so arrayTypeEditor must have no field
        // initializer. An initializer would run afterwards, during subclass field initialization,
        // and overwrite this combo.
        arrayTypeEditor = new ReferenceTypeComboPanel(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Array type:"));
        panel.add(arrayTypeEditor);
    }

    @Override
    public void addProperties(List<Property> properties) {
        properties.add(new Property(ARRAY_TYPE_LABEL, "arrayType", arrayTypeEditor.getSelectedType(), arrayTypeEditor.getSelectedValue(), "The array type for which the inspection will be calculated. One of \"Object," + StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new AllocationKindRequest(step, getInfo().getKind(), arrayTypeEditor.getSelectedType());
    }
}
