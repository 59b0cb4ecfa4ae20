/*
 * Extends RetentionTypeChooser to pick weak reference kinds for an inspection, reporting that an
 * empty selection is not allowed and supplying its own label text. getSelectedReferenceTypes
 * converts the chooser's ReferenceRetentionType picks into an EnumSet of WeakReferenceType, which
 * createInspection and query-building callers both use. Each selection change runs the superclass
 * handling and then calls the owner's showProgress when an owner exists.
 */
package com.zendeno.frontend.inspection.control;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.model.WeakReferenceType;
import com.zendeno.frontend.probesettings.ReferenceRetentionType;
import com.zendeno.frontend.probesettings.RetentionTypeChooser;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class WeakReferenceTypeSelector extends RetentionTypeChooser
{
	private InspectionsTab owner;

	public WeakReferenceTypeSelector(InspectionsTab view)
	{
		owner = view;
	}

	public EnumSet<WeakReferenceType> getSelectedReferenceTypes()
	{
		List<ReferenceRetentionType> retentionTypes = getSelectedTypes();
		List<WeakReferenceType> referenceTypes = new ArrayList<>();
		// Each pick is mapped through getRetentionType, and any duplicates collapse in the
		// resulting EnumSet.
		for(ReferenceRetentionType retentionType : retentionTypes)
		{
			referenceTypes.add(retentionType.getRetentionType());
		}
		// EnumSet.copyOf cannot infer the element type from an empty list
		return referenceTypes.isEmpty() ? EnumSet.noneOf(WeakReferenceType.class) : EnumSet.copyOf(referenceTypes);
	}

	@Override
	protected boolean allowsEmptySelection()
	{
		// Reports to the base chooser that an empty selection is not allowed;
		// getSelectedReferenceTypes still handles an empty list.
		return false;
	}

	@Override
	protected String getLabelText()
	{
		return HeapWalkerMessages.getString("weak.reference.type.label");
	}

	@Override
	protected void selectionChanged()
	{
		// The superclass handling runs before the owner is notified; a null owner only skips the
		// notification.
		super.selectionChanged();
		if(owner != null)
		{
			owner.showProgress();
		}
	}

	public InspectionEntry createInspection()
	{
		// Records the set under the key referenceType, and the description argument lists all
		// WeakReferenceType constants joined by commas.
		return new InspectionEntry(HeapWalkerMessages.getString("weak.reference.type.inspection.label"), "referenceType",
				getSelectedReferenceTypes(), HeapWalkerMessages.getString("weak.reference.type.inspection.description", new Object[]{ListUtil.join(Arrays.asList(WeakReferenceType.values()), ",")}));
	}
}
