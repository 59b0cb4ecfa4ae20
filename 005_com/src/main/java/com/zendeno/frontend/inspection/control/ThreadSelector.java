/*
 * Couples a ThreadChooser with the data manager of an inspections tab. The constructor registers
 * for ThreadData events. refresh enables or disables the chooser according to the agent
 * capabilities and then asks the data manager for threads. When thread data arrives,
 * profilingDataAvailable passes it to updateThreads, which refills the chooser's model through
 * SwingUtils.runLater. The current selection supplies both the InspectionEntry and the thread set
 * used for queries.
 */
package com.zendeno.frontend.inspection.control;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.agent.snapshot.ThreadData;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadChooser;
import com.zendeno.frontend.d.b.thread.ThreadListModel;

import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThreadSelector implements DataListener
{
	private ThreadChooser threadCombo;
	private InspectionsTab owner;

	public ThreadSelector(InspectionsTab view)
	{
		owner = view;

		threadCombo = new ThreadChooser();
		threadCombo.addActionListener(event -> view.showProgress());

		// Only a non-null view registers this instance for ThreadData events; without a view,
		// updateThreads is never reached through events.
		if(view != null)
		{
			view.getDataManager().addDataListener(ThreadData.class, this);
		}
	}

	public void addComponents(JPanel panel)
	{
		panel.add(SwingLafUtils.bindEnabled(new JLabel(HeapWalkerMessages.getString("referencing.threads.label")), threadCombo), "newline unrel");
		panel.add(threadCombo, "growx");
	}

	public InspectionEntry createEntry()
	{
		// Stores the selected item under the key threads, with a display label taken from
		// ThreadCellRenderer.getLabel for the same item.
		return new InspectionEntry(HeapWalkerMessages.getString("referencing.threads.inspection.label"), "threads",
				threadCombo.getSelectedItem(), ThreadCellRenderer.getLabel(threadCombo.getSelectedItem()), HeapWalkerMessages.getString("referencing.threads.inspection.description"));
	}

	public Set<ThreadRecord> getSelectedThreads()
	{
		return threadCombo.getSelection().getThreads();
	}

	public void refresh()
	{
		// Support depends on the connected agent: when it is unsupported, the chooser is disabled
		// and the tooltip names the agent through its display name; when it is supported, the
		// tooltip is cleared.
		AgentCapabilities capabilities = owner.getDataManager().getAgentCapabilities();
		boolean supported = capabilities.supportsThreadSelection();
		threadCombo.setEnabled(supported);
		if(supported)
		{
			threadCombo.setToolTipText(null);
		}
		else
		{
			threadCombo.setToolTipText(HeapWalkerMessages.getString("thread.selection.not.supported.for.0.description", new Object[]{capabilities.getDisplayName()}));
		}
		// Threads are requested whether or not selection is supported; the reply is handled in
		// profilingDataAvailable when the data manager delivers a ThreadData event.
		owner.getDataManager().requestThreads();
	}

	@Override
	public void profilingDataAvailable(DataEvent dataEvent)
	{
		ProfilingData data = dataEvent.getData();
		// Other data types delivered to this listener are ignored.
		if(data instanceof ThreadData)
		{
			updateThreads((ThreadData)data);
		}
	}

	private void updateThreads(ThreadData threadData)
	{
		// The model update is deferred through SwingUtils.runLater rather than applied on the
		// delivering thread. The cast requires the chooser's model to be a ThreadListModel, and
		// clear runs before setThreads so that previous threads are dropped.
		SwingUtils.runLater(() ->
		{
			ThreadListModel model = (ThreadListModel)threadCombo.getModel();
			model.clear();
			model.setThreads(threadData.getThreads());
		});
	}
}
