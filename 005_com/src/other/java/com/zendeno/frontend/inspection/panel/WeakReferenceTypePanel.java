/*
 * Inspection panel consisting of a single WeakReferenceTypeSelector. It adds the selector across
 * the full row and records its selection as one entry. createOperation sends the selected weak
 * reference kinds as WeakRefRemovalParameters with the id, and no referenced-object choice or
 * context object set is involved.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.heap.WeakRefRemovalParameters;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.WeakReferenceTypeSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

public class WeakReferenceTypePanel extends InspectionBase
{
	private WeakReferenceTypeSelector typeSelector;

	public WeakReferenceTypePanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();

		typeSelector = new WeakReferenceTypeSelector(getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		panel.add(typeSelector, "spanx");
	}

	@Override
	protected void addEntries(List<InspectionEntry> entries)
	{
		entries.add(typeSelector.createInspection());
	}

	@Override
	public Query createOperation(int id)
	{
		// Although allowsEmptySelection returns false in the selector, getSelectedReferenceTypes
		// still yields an empty EnumSet rather than failing when nothing is picked.
		return new WeakRefRemovalParameters(id, typeSelector.getSelectedReferenceTypes());
	}
}
