/*
 * Inspection panel with a single ReferencedObjectsSelector, described with the thread-local suffix
 * text. Its entry records the chosen kind, and createOperation builds ThreadLocalParameters from
 * the id, the inspection context's object set and that kind. Unlike the thread-based panels, it
 * has no thread selector and does not override refresh.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.agent.request.params.heap.ReferencedObjectsType;
import com.zendeno.core.agent.request.params.heap.ThreadLocalParameters;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.ReferencedObjectsSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

public class ThreadLocalReferencesPanel extends InspectionBase
{
	private ReferencedObjectsSelector objectSelector;

	public ThreadLocalReferencesPanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		// The selector is created after the base initialization, and addConfiguration, addEntries
		// and createOperation all dereference it.
		super.initComponents();

		objectSelector = new ReferencedObjectsSelector(HeapWalkerMessages.getString("select.referenced.objects.by.thread.local.suffix"), getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		objectSelector.addComponents(panel);
	}

	@Override
	protected void addEntries(List<InspectionEntry> entries)
	{
		entries.add(objectSelector.createEntry());
	}

	@Override
	public Query createOperation(int id)
	{
		ReferencedObjectsType objects = objectSelector.getSelectedObjects();
		// Only the selected ReferencedObjectsType varies between runs from this panel; the object
		// set is read from the context at call time.
		return new ThreadLocalParameters(id, getInspectionContext().getObjectSet(), objects);
	}
}
