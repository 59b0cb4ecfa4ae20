/*
 * Combines the minimum size spinner inherited from MinimumSizeInspection with an array kind
 * selector, and sends both, plus the definition name, in an ObjectIndexParameters request. Each
 * override calls the superclass first, so the size row and size option come before the array type
 * row and option.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.TypeKind;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.ObjectIndexParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.referencewidgets.ObjectKindSelector;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeWithSizeInspection extends MinimumSizeInspection {
	public static final String ARRAY_TYPE_NAME = "Array type";

	private ObjectKindSelector arrayTypeChooser;

	public ArrayTypeWithSizeInspection(InspectionDefinition definition, InspectionsView context) {
		super(definition, context);
	}

	@Override
	protected void init() {
		super.init();
		// super.init runs first, so the spinner exists before the selector is created, and both
		// are ready before the base constructor binds actions.
		arrayTypeChooser = new ObjectKindSelector(getContext());
	}

	@Override
	protected void addConfiguration(JPanel panel) {
		// Keeps the size label and spinner above the array type row in the two-column grid.
		super.addConfiguration(panel);
		panel.add(new JLabel("Array type:"));
		panel.add(arrayTypeChooser);
	}

	@Override
	public void addParameters(List<InspectionOption> descriptions) {
		super.addParameters(descriptions);
		descriptions.add(new InspectionOption(ARRAY_TYPE_NAME, "arrayType", arrayTypeChooser.getSelectedKind(), arrayTypeChooser.getSelectedValue(), "The array type for which the inspection will be calculated. One of " +
								"\"Object," + StringUtils.join(Arrays.asList(TypeKind.values()), ",") + "\"."));
	}

	@Override
	public BaseRequest createRequest(int id) {
		// getMinimumSize reads the spinner's current Integer value at the moment the request is
		// built.
		return new ObjectIndexParameters(id, getDefinition().getName(), getMinimumSize(), arrayTypeChooser.getSelectedKind());
	}
}
