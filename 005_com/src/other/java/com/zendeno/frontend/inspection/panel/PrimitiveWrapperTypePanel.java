/*
 * Inspection panel with a TypeComboPanel for choosing a PrimitiveType. The choice appears as a
 * labelled entry and is sent as HeapUsageParameters together with the operation id. The operation
 * carries only the id and the selected type, with no object set from the inspection context.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.heap.HeapUsageParameters;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.TypeComboPanel;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PrimitiveWrapperTypePanel extends InspectionBase
{
	/**
	 * Resolved once at class initialization and reused for both the configuration label and the
	 * entry label.
	 */
	public static final String LABEL = HeapWalkerMessages.getString("primitive.wrapper.type.label");

	private TypeComboPanel typeSelector;

	public PrimitiveWrapperTypePanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();

		typeSelector = new TypeComboPanel(getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		// No layout constraints are given, so the label and combo use the host layout's default
		// placement.
		panel.add(new JLabel(LABEL + ":"));
		panel.add(typeSelector);
	}

	@Override
	public void addEntries(List<InspectionEntry> entries)
	{
		// Records the selected type under the key primitiveWrapperType, and the description
		// argument lists all PrimitiveType constants joined by commas.
		entries.add(new InspectionEntry(LABEL, "primitiveWrapperType", typeSelector.getSelectedType(), HeapWalkerMessages.getString("primitive.type.inspection.description", new Object[]{ListUtil.join(Arrays.asList(PrimitiveType.values()), ",")})));
	}

	@Override
	public Query createOperation(int id)
	{
		return new HeapUsageParameters(id, typeSelector.getSelectedType());
	}
}
