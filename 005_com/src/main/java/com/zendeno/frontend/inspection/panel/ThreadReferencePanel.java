/*
 * Inspection panel built around one ThreadSelector: it lays out the chooser and records its
 * selection as an entry. createOperation sends the inspection context's object set together with
 * the selected thread records as ThreadSetInspectionParameters. refresh extends the base refresh
 * so that the chooser's enabled state and thread list are renewed each time.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.heap.ThreadSetInspectionParameters;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.ThreadSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class ThreadReferencePanel extends InspectionBase
{
	private ThreadSelector threadSelector;

	public ThreadReferencePanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();

		// The selector is created here rather than in the constructor, and it registers with the
		// view's data manager for ThreadData at this point.
		threadSelector = new ThreadSelector(getView());
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		threadSelector.addComponents(panel);
	}

	@Override
	protected void addEntries(List<InspectionEntry> entries)
	{
		entries.add(threadSelector.createEntry());
	}

	@Override
	public Query createOperation(int id)
	{
		Set<ThreadRecord> selection = threadSelector.getSelectedThreads();
		// The thread set is read from the chooser's current selection at call time.
		return new ThreadSetInspectionParameters(id, getInspectionContext().getObjectSet(), selection);
	}

	@Override
	public void refresh()
	{
		super.refresh();

		threadSelector.refresh();
	}
}
