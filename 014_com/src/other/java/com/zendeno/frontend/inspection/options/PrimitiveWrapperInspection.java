/*
 * Lets the user choose a primitive wrapper type in an ObjectGroupSelector and sends the choice in
 * a PrimitiveWrapperParameters request. The same selected value appears as the option in
 * addParameters.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.TypeKind;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.PrimitiveWrapperParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.referencewidgets.ObjectGroupSelector;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PrimitiveWrapperInspection extends BaseInspection {
    public static final String PRIMITIVE_WRAPPER_NAME = "Primitive wrapper type";

    private ObjectGroupSelector wrapperChooser;

    public PrimitiveWrapperInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected void init() {
        super.init();
        // Created in init because the base constructor calls init, before this class's constructor
        // body would run.
        wrapperChooser = new ObjectGroupSelector(getContext());
	}

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Primitive wrapper type:"));
        panel.add(wrapperChooser);
	}

    @Override
    public void addParameters(List<InspectionOption> descriptions) {
		// Unlike the array type options, the description lists only the TypeKind values,
		// comma-joined in one quoted string, with no "Object" entry.
		descriptions.add(new InspectionOption(PRIMITIVE_WRAPPER_NAME, "primitiveWrapperType", wrapperChooser.getSelected(),
                                              "The primitive type for which the inspection will be calculated. One of \""
								              + StringUtils.join(Arrays.asList(TypeKind.values()), ",") + "\"."));
	}

	@Override
	public BaseRequest createRequest(int id) {
		// The definition name is not included; only the id and the selection are sent.
		return new PrimitiveWrapperParameters(id, wrapperChooser.getSelected());
	}
}
