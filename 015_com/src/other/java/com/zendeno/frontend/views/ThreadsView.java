/*
 * Hosts the thread views of a session: a thread history view created in buildPanels, plus thread
 * monitor and thread dump views wrapped in Lazy. profilingDataAvailable dispatches thread list and
 * thread state events from the host. A thread list replaces the known thread ids and refreshes the
 * history and the monitor, the monitor only if it has been created. Work for the lazy views goes
 * through ifCreated and whenCreated, while get creates them. On connect or resume the thread
 * timeline is enabled unless the host is recording, and on suspend it is disabled.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.Lazy;
import com.zendeno.core.comm.commands.CommandResponse;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.commands.ThreadStateEvent;
import com.zendeno.core.comm.events.DataEvent;
import com.zendeno.core.comm.events.DataListener;
import com.zendeno.core.comm.source.LockEventsSource;
import com.zendeno.core.common.ThreadId;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.framework.view.ViewSettings;
import com.zendeno.frontend.views.threads.ThreadDumpsView;
import com.zendeno.frontend.views.threads.ThreadHistoryView;
import com.zendeno.frontend.views.threads.ThreadMonitorView;
import com.zendeno.frontend.views.threads.timeline.ThreadTimeline;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsView extends ViewBase implements DataListener
{
	public static final String TITLE = "Threads";
	
	private static final Icon ICON_16 = Dialogs.loadIcon("threads_16.png");
	private static final Icon ICON_32 = Dialogs.loadIcon("threads_32.png");
	
	private static final String ID = "zendeno.threads";
    
    /**
     * Built in a static method because the base constructor needs these options before any
     * instance field exists.
     */
    private static ViewSettings<FrontendContext> createOptions()
    {
        ViewOptions options = new ViewOptions();
        options.setSimple(true);
        return options;
    }
    
	private ThreadHistoryView threadHistory;
    private Lazy<ThreadMonitorView> threadMonitorTab;
    private Lazy<ThreadDumpsView> threadDumps;
    
    private ThreadTimeline threadTimeline;
    /**
     * Null until the first thread list arrives.
     */
    private Set<ThreadId> threadIds;
    
    public ThreadsView(FrontendContext frontendContext,
                       ViewMode mode)
    {
        super(frontendContext, createOptions(), mode);
        
        setTitle(TITLE);

        ActionHost host = frontendContext.getHost();
        host.addListener(ThreadDescriptions.class, this);
        host.addListener(ThreadStateEvent.class, this);
    }

    @Override public Icon getIcon(boolean large)
    {
        return large ? ICON_32 : ICON_16;
    }

    @Override public String getId()
    {
        return ID;
    }
    
    /**
     * Synchronized, so two events are never handled on this view at the same time.
     */
    @Override public synchronized void profilingDataAvailable(DataEvent event)
    {
        CommandResponse response = event.getResponse();
        if (response instanceof ThreadDescriptions)
        {
            handleThreadList((ThreadDescriptions) response);
        }
        else if (response instanceof ThreadStateEvent)
        {
            handleThreadStateEvent((ThreadStateEvent) response);
        }
    }

    private void handleThreadList(ThreadDescriptions threadList)
    {
        threadIds = threadList.getThreadIds();
        threadHistory.refreshHistory();
        // Refreshes the monitor only if it exists. A monitor created later runs refreshThreads
        // through the whenCreated hook registered in buildPanels.
        threadMonitorTab.ifCreated(ThreadMonitorView::refreshThreads);
    }
    
    private void handleThreadStateEvent(ThreadStateEvent threadStateEvent)
    {
        if (threadStateEvent.isDumpRequested())
        {
            // A requested dump forces the dumps view to be created before it refreshes.
            threadDumps.get().refresh();
        }
    }
    
    public Set<ThreadId> getThreadIds()
    {
        return threadIds;
    }

	@Override public void saveState(SessionData data)
    {
        threadHistory.saveTo(data);
        // Dumps are saved only if their view has been created.
        threadDumps.ifCreated(view -> view.saveTo(data));
    }

	@Override public void restoreState(SessionData data,
                             LockEventsSource eventsSource)
    {
        threadHistory.restoreFrom(data);
        // Restoring goes through whenCreated instead of ifCreated, so it is tied to the dumps
        // view's creation rather than skipped.
        threadDumps.whenCreated(view -> view.restoreFrom(data));
    }
	
	public ThreadTimeline getThreadTimeline()
    {
        return threadTimeline;
    }

    @Override protected void createSubViews()
	{
		super.createSubViews();
		threadTimeline = new ThreadTimeline(this);
	}
	
	@Override protected void buildPanels()
    {
        super.buildPanels();
        threadHistory = new ThreadHistoryView(this);
        // The dumps factory reads threadTimeline when it runs, not when the lambda is defined.
        threadMonitorTab = new Lazy<ThreadMonitorView>(() -> new ThreadMonitorView(this));
        threadMonitorTab.whenCreated(ThreadMonitorView::refreshThreads);
        threadDumps = new Lazy<ThreadDumpsView>(() -> new ThreadDumpsView(this, threadTimeline));
        
        ActionHost host = getContext().getHost();
        // Registered here and removed again in onDetached.
        host.addListener(threadHistory);
    }
    
    @Override protected void attachComponents()
	{
		super.attachComponents();
        addComponent(threadHistory);
        // The monitor tab is offered only outside live mode, while dumps always get a tab.
        if (!isLiveMode())
        {
            addComponent(new ViewTab(ViewType.THREAD_MONITOR, threadMonitorTab));
        }
        addComponent(new ViewTab(ViewType.THREAD_DUMPS, threadDumps));
	}

	@Override public void onConnected()
	{
		super.onConnected();
        updateEnabledState();
	}
	
	@Override public void onResumed()
	{
		super.onResumed();
        updateEnabledState();
	}

	@Override public void onSuspended()
	{
		super.onSuspended();
        threadTimeline.setEnabled(false);
	}

    private void updateEnabledState()
    {
        threadTimeline.setEnabled(!getContext().getHost().isRecording());
    }
	
	@Override public void onDetached()
	{
		super.onDetached();
        getContext().getHost().removeListener(threadHistory);
	}

    public void reloadDumps()
    {
        // Both calls use get, which creates the dumps view if needed. The view gets auto refresh
        // and is added directly as a component.
        threadDumps.get().setAutoRefresh(true);
        addComponent(threadDumps.get());
    }
}
