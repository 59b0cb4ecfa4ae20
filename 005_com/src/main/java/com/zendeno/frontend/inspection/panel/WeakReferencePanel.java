/*
 * Inspection panel pairing a WeakReferenceTypeSelector with a ReferencedObjectsSelector. The type
 * selector is itself a component and is added directly, while the object selector then adds its
 * own label, buttons and description. addEntries records both choices, and createOperation sends
 * the selected reference kinds and referenced-object kind as WeakRefParameters. Unlike the other
 * referenced-object panels, it passes no object set from the inspection context.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.agent.request.params.heap.ReferencedObjectsType;
import com.zendeno.core.request.params.heap.WeakRefParameters;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.ReferencedObjectsSelector;
import com.zendeno.frontend.inspection.control.WeakReferenceTypeSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

public class WeakReferencePanel extends InspectionBase
{
	private WeakReferenceTypeSelector typeSelector;
	private ReferencedObjectsSelector objectSelector;

	public WeakReferencePanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();

		typeSelector = new WeakReferenceTypeSelector(getView());
		objectSelector = new ReferencedObjectsSelector(HeapWalkerMessages.getString("select.referenced.objects.by.weak.reference.suffix"), getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		// The type chooser spans the full row, and the wrap constraint starts the object
		// selector's components on a following row.
		panel.add(typeSelector, "spanx, wrap para");
		objectSelector.addComponents(panel);
	}

	@Override
	protected void addEntries(List<InspectionEntry> entries)
	{
		entries.add(typeSelector.createInspection());
		entries.add(objectSelector.createEntry());
	}

	@Override
	public Query createOperation(int id)
	{
		ReferencedObjectsType objects = objectSelector.getSelectedObjects();
		// getSelectedReferenceTypes does not return null, because an empty pick becomes an empty
		// EnumSet.
		return new WeakRefParameters(id, typeSelector.getSelectedReferenceTypes(), objects);
	}
}
