/*
 * Drives the threads section from session data. It listens for data snapshots, which replace the
 * stored thread set and update the history panel and, once created, the monitor table. It also
 * listens for thread events, whose dump notifications refresh the dumps panel. The monitor and
 * dump panels are built lazily and wrapped in ViewItems, and the history panel is registered as a
 * session listener from buildPanels until onDispose.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.navigation.NavigationPanel;
import com.zendeno.core.communication.SnapshotSession;
import com.zendeno.core.config.listeners.DataListener;
import com.zendeno.core.config.listeners.ProfilingEvent;
import com.zendeno.core.config.responses.DataSnapshot;
import com.zendeno.core.config.responses.Response;
import com.zendeno.core.config.responses.ThreadEvent;
import com.zendeno.core.data.ProgressMonitor;
import com.zendeno.core.events.ThreadInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DisplayPage;
import com.zendeno.frontend.views.threads.ThreadHistoryPanel;
import com.zendeno.frontend.threaddump.ThreadTableView;
import com.zendeno.frontend.threaddump.ThreadsPanel;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsView extends ViewContext implements DataListener
{
	public static final String sectionTitle = getSectionTitle();

	private static final String threadsKey = "zendeno.threads";

	private static String getSectionTitle()
	{
		return FrontendMessages.getMessage("threads.section.title");
	}

	private static final Icon smallIcon = FrontendUi.loadImage("threads_16.png");
	private static final Icon largeIcon = FrontendUi.loadImage("threads_32.png");

	private ThreadHistoryPanel historyPanel;
	private Lazy<ThreadTableView> monitorPanels;
	private Lazy<ThreadsPanel> dumpPanels;
	private TakeThreadDumpAction threadListPanel;
	private Set<ThreadInfo> threadSet;

	/**
	 * Static because its result is passed to the superclass constructor; it enables thread options
	 * in the view options.
	 */
	private static DisplayPage<MainWindow> createDataModel()
	{
		ViewOptions viewOptions = new ViewOptions();
		viewOptions.setShowThreadOptions(true);
		return viewOptions;
	}

	public ThreadsView(MainWindow aMainWindow, FrontendContext anHbContext)
	{
		super(aMainWindow, createDataModel(), anHbContext);
		setTitle(sectionTitle);

		ProfilingSession session = aMainWindow.getSession();
		// Both response types are routed to profilingDataAvailable, which dispatches on the
		// response class.
		session.addDataListener(DataSnapshot.class, this);
		session.addDataListener(ThreadEvent.class, this);
	}

	@Override
	public Icon getIcon(boolean isLarge)
	{
		return isLarge ? largeIcon : smallIcon;
	}

	@Override
	public String getSectionId()
	{
		return threadsKey;
	}

	@Override
	public synchronized void profilingDataAvailable(ProfilingEvent event)
	{
		Response response = event.getResponse();
		if (response instanceof DataSnapshot)
		{
			applyThreadSnapshot((DataSnapshot) response);
		}
		else if (response instanceof ThreadEvent)
		{
			handleThreadEvent((ThreadEvent) response);
		}
	}

	private void applyThreadSnapshot(DataSnapshot aDataSnapshot)
	{
		// Replaces the reference that getThreads returns directly; it stays null until the first
		// snapshot arrives.
		threadSet = aDataSnapshot.getThreads();

		historyPanel.threadsChanged();
		// Updates the monitor table only if it already exists; the whenCreated hook set in
		// buildPanels covers a table created later.
		monitorPanels.ifCreated(ThreadTableView::updateContent);
	}

	private void handleThreadEvent(ThreadEvent aThreadEvent)
	{
		if (aThreadEvent.isThreadDump())
		{
			// get() creates the dumps panel if needed, so a dump event builds it even if it has
			// never been shown.
			dumpPanels.get().refreshDumps();
		}
	}

	public Set<ThreadInfo> getThreads()
	{
		return threadSet;
	}

	@Override
	public void saveState(ProgressMonitor aProgressMonitor)
	{
		historyPanel.saveTo(aProgressMonitor);
		// Dumps are saved only if the panel was created; the history panel always exists after
		// buildPanels.
		dumpPanels.ifCreated(panel -> panel.saveTo(aProgressMonitor));
	}

	@Override
	public void restoreState(ProgressMonitor aProgressMonitor, SnapshotSession aSnapshotSession)
	{
		historyPanel.restoreFrom(aProgressMonitor);
		// Uses whenCreated rather than saveState's ifCreated, tying the load to the panel's
		// creation.
		dumpPanels.whenCreated(panel -> panel.loadFrom(aProgressMonitor));
	}

	public TakeThreadDumpAction getThreadList()
	{
		return threadListPanel;
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		threadListPanel = new TakeThreadDumpAction(this);
	}

	@Override
	protected void buildPanels()
	{
		super.buildPanels();
		historyPanel = new ThreadHistoryPanel(this);
		monitorPanels = new Lazy<>(() -> new ThreadTableView(this));
		monitorPanels.whenCreated(ThreadTableView::updateContent);
		// The supplier reads threadListPanel when it runs, so it relies on initComponents having
		// set the action.
		dumpPanels = new Lazy<>(() -> new ThreadsPanel(this, threadListPanel));
		getMainWindow().getSession().addSessionListener(historyPanel);
	}

	@Override
	protected void addChildComponents()
	{
		super.addChildComponents();

		addPanel((NavigationPanel) historyPanel);
		// Restricted mode omits the thread monitor; history and dumps are always registered.
		if (!isRestricted())
		{
			addPanel(new ViewItem(ViewType.THREAD_MONITOR, monitorPanels));
		}
		addPanel(new ViewItem(ViewType.THREAD_DUMPS, dumpPanels));
	}

	@Override
	public void updateEnabledState()
	{
		super.updateEnabledState();
		updateEnabled();
	}

	@Override
	public void refreshEnabled()
	{
		super.refreshEnabled();
		updateEnabled();
	}

	@Override
	public void deactivateControls()
	{
		super.deactivateControls();
		// Disables the dump action regardless of the read-only state.
		threadListPanel.setEnabled(false);
	}

	private void updateEnabled()
	{
		// Shared by updateEnabledState and refreshEnabled: the dump action is enabled only for a
		// writable session.
		threadListPanel.setEnabled(!getMainWindow().getSession().isReadOnly());
	}

	@Override
	public void onDispose()
	{
		super.onDispose();
		getMainWindow().getSession().removeSessionListener(historyPanel);
	}

	public void dumpThreads()
	{
		// The first get() may create the panel; it is flagged for update before being shown.
		dumpPanels.get().setNeedsUpdate(true);
		showView(dumpPanels.get());
	}
}
