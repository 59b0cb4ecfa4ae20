/*
 * Inspection panel that combines a ReferencedObjectsSelector and a ThreadSelector. initComponents
 * creates both, addConfiguration lays them out with the object choice first, and addEntries
 * records one entry from each. createOperation builds ThreadSetWeakRefParameters from the
 * inspection context's object set, the chosen referenced-object kind and the selected threads.
 * refresh also refreshes the thread selector, which re-checks agent support and requests a new
 * thread list.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.agent.request.params.heap.ReferencedObjectsType;
import com.zendeno.core.request.params.heap.ThreadSetWeakRefParameters;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.ReferencedObjectsSelector;
import com.zendeno.frontend.inspection.control.ThreadSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JPanel;

public class ReferencedObjectsPanel extends InspectionBase
{
	private ReferencedObjectsSelector objectSelector;
	private ThreadSelector threadSelector;

	public ReferencedObjectsPanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		// The selectors are created only after the base initialization; the other overrides
		// dereference them and so depend on initComponents having run first.
		super.initComponents();

		objectSelector = new ReferencedObjectsSelector(HeapWalkerMessages.getString("select.referenced.objects.by.stack.suffix"), getView());
		threadSelector = new ThreadSelector(getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		objectSelector.addComponents(panel);
		threadSelector.addComponents(panel);
	}

	@Override
	protected void addEntries(List<InspectionEntry> entries)
	{
		// Entry order matches the layout order, with the object choice before the threads.
		entries.add(objectSelector.createEntry());
		entries.add(threadSelector.createEntry());
	}

	@Override
	public Query createOperation(int id)
	{
		ReferencedObjectsType objects = objectSelector.getSelectedObjects();
		// The id is passed through unchanged, and the object set is read from the inspection
		// context at call time.
		return new ThreadSetWeakRefParameters(id, getInspectionContext().getObjectSet(), objects, threadSelector.getSelectedThreads());
	}

	@Override
	public void refresh()
	{
		super.refresh();

		// Runs after the base refresh; the thread list itself arrives later through the selector's
		// data listener.
		threadSelector.refresh();
	}
}
