/*
 * Lets the user pick an array element type in an ArrayTypeEditor, and sends it with the object set
 * id as a zero-length array request. The selected NodeKind is the attribute value, while panels
 * and HTML show the editor's display text.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.ZeroLengthArrayRequest;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.heap.WrapperType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;
import com.zendeno.frontend.sections.heapwalker.objectset.inspections.editor.ArrayTypeEditor;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeInspection extends InspectionHandler {

	/**
	 * Resolved once when the class loads, and shared by the panel label and the attribute label.
	 */
	public static final String LABEL = HeapWalkerMessages.getString("array.type.inspection.label");

	private ArrayTypeEditor typeEditor;

	public ArrayTypeInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		typeEditor = new ArrayTypeEditor(getInspectionPanel());
	}

	@Override
	protected void addComponents(JPanel panel) {
		panel.add(new JLabel(LABEL + ":"));
		panel.add(typeEditor);
	}

	@Override
	public void addAttributes(List<Attribute> attributes) {
		// The description argument is "Object," followed by every WrapperType value, joined with
		// commas.
		attributes.add(new Attribute(LABEL, "arrayType", getArrayType(), typeEditor.getDisplayValue(),
				HeapWalkerMessages.getString("array.type.inspection.description",
						new Object[]{"Object," + StringUtils.join(Arrays.asList(WrapperType.values()), ",")})));
	}

	@Override
	public Request createRequest(int contextId) {
		return new ZeroLengthArrayRequest(contextId, getContext().getObjectSetId(), getArrayType());
	}

	public NodeKind getArrayType() {
		// Returns null until initComponents has created the editor.
		return typeEditor == null ? null : typeEditor.getSelectedType();
	}

}
