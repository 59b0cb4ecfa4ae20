/*
 * Runs the threads section, whose thread history view is always built while the thread monitor and
 * thread dumps views are created lazily on first use. Thread list and status events reach onEvent,
 * which records the latest live threads and refreshes the views, or reloads the dumps when a dump
 * was requested. The history view is registered as a session controller listener in initSensors
 * and removed again in notifyViewsShown. The two onDataUpdate overloads save and restore the
 * history and dumps state, and the dumps restore waits until that view exists.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyComponent;
import com.welneria.framework.gui.navigation.NavigationPanel;
import com.zendeno.core.comm.dispatch.EventHolder;
import com.zendeno.core.comm.dispatch.EventSink;
import com.zendeno.core.comm.events.SessionEvent;
import com.zendeno.core.comm.events.StatusEvent;
import com.zendeno.core.comm.events.ThreadListEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.data.SessionState;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.section.threads.ThreadDumpsView;
import com.zendeno.frontend.section.threads.ThreadHistoryView;
import com.zendeno.frontend.section.threads.ThreadMonitorView;
import com.zendeno.frontend.section.threads.actions.ThreadDumpAction;
import com.zendeno.frontend.stacktrace.ViewDataProvider;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsSection extends BaseView implements EventSink {

    public static final String SECTION_TITLE = FrontendMessages.getMessage("threads.section.title");

    private static final String SECTION_ID = "zendeno.threads";

    private static final Icon
            ICON_16 = Resources.getIcon("threads_16.png"),
            ICON_32 = Resources.getIcon("threads_32.png");

    private ThreadHistoryView threadModel;
    private LazyComponent<ThreadMonitorView> monitorPanels;
    private LazyComponent<ThreadDumpsView> dumpPanels;

    private ThreadDumpAction threadDumpAction;

    /**
     * Latest thread set taken from a ThreadListEvent; null until the first one arrives.
     */
    private Set<ThreadRecord> liveThreads;

    /**
     * Availability object with the heap dump flag set, handed to the base class constructor.
     */
    private static ViewDataProvider<MainFrame> createDefaultOptions() {
        ViewAvailability p = new ViewAvailability();
        p.setHeapDumpFlag(true);
        return p;
    }

    public ThreadsSection(MainFrame mainW, ViewMode vm) {
        super(mainW, createDefaultOptions(), vm);

        setTitle(SECTION_TITLE);
    }

    @Override
    public Icon getIcon(boolean expanded) {
        return expanded ? ICON_32 : ICON_16;
    }

    @Override
    public String getSectionId() { return SECTION_ID; }

    /**
     * Synchronized, so a thread list event and a status event are never handled at the same time.
     * The thread list branch runs on the calling thread, and the status branch moves to the EDT.
     */
    @Override
    public synchronized void onEvent(EventHolder eventHolder) {
        SessionEvent sessionEvent = eventHolder.getEvent();
        if (sessionEvent instanceof ThreadListEvent) {
            handleSnapshot((ThreadListEvent) sessionEvent);
        }
        else
        if (sessionEvent instanceof StatusEvent) {
            handleDumpRequest((StatusEvent) sessionEvent);
        }
    }

    /**
     * The monitor is refreshed only if it already exists; a monitor created later refreshes itself
     * through the whenCreated hook set in initSensors.
     */
    private void handleSnapshot(ThreadListEvent tseanc) {
        liveThreads = tseanc.getThreads();
        threadModel.threadsChanged();

        monitorPanels.ifCreated(ThreadMonitorView::refreshThreads);
    }

    private void handleDumpRequest(StatusEvent event) {
        EdtRunner.runOnEdt(() -> {
            // get() creates the dumps view if needed, so a dump request always ends in a reload.
            if (event.isDumpRequested()) {
                dumpPanels.get().reload();
            }
        });
    }

    public Set<ThreadRecord> getLiveThreads() {
        return liveThreads;
    }

    @Override
    public void onDataUpdate(SessionState ss) {
        threadModel.store(ss);

        // Dumps are stored only when their view exists, since a view that was never created holds
        // nothing to save.
        dumpPanels.ifCreated(p -> p.store(ss));
    }

    @Override
    public void onDataUpdate(SessionState ss, ZendeNoSource source) {
        threadModel.restore(ss);

        // whenCreated runs the restore once the dumps view exists, so saved dumps reach a view
        // that is opened later.
        dumpPanels.whenCreated(p -> p.restore(ss));
    }

    public ThreadDumpAction getThreadDumpAction() {
        return threadDumpAction;
    }

    @Override
    protected void initModels() {
        super.initModels();

        threadDumpAction = new ThreadDumpAction(this);
    }

    @Override
    protected void initSensors() {
        super.initSensors();

        threadModel = new ThreadHistoryView(this);

        monitorPanels = new LazyComponent<>(
            visible -> new ThreadMonitorView(this, visible));
        // A monitor created later starts from the current thread list.
        monitorPanels.whenCreated(ThreadMonitorView::refreshThreads);

        dumpPanels = new LazyComponent<>(
            visible -> new ThreadDumpsView(this, threadDumpAction, visible));

        SessionController sc = getMainFrame().getSessionController();

        sc.addListener(threadModel);
    }

    @Override
    protected void buildPanels() {
        super.buildPanels();

        addView((NavigationPanel) threadModel);

        // JFR sessions get no thread monitor view.
        if (!isJfr()) {
            addView(new TopLevelView(TopLevelViewType.THREAD_MONITOR, monitorPanels));
        }
        
        addView(new TopLevelView(TopLevelViewType.THREAD_DUMPS,   dumpPanels));
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        SessionController sc = getMainFrame().getSessionController();

        sc.addConsumer(ThreadListEvent.class, this);
        sc.addConsumer(StatusEvent.class, this);
    }

    @Override
    public void notifyViewsRefreshed() {
        super.notifyViewsRefreshed();

        updateDumpActionState();
    }

    @Override
    public void notifyViewsStopped() {
        super.notifyViewsStopped();

        updateDumpActionState();
    }

    @Override
    public void notifyViewsFiltered() {
        super.notifyViewsFiltered();

        threadDumpAction.setEnabled(false);
    }

    /**
     * Enabled unless a snapshot is being opened; notifyViewsFiltered disables the action without
     * this check.
     */
    private void updateDumpActionState() {
        threadDumpAction.setEnabled(!getMainFrame().getSessionController().isOpeningSnapshot());
    }

    @Override
    public void notifyViewsShown() {
        super.notifyViewsShown();

        // Undoes the addListener in initSensors, so the history view stops getting session
        // controller callbacks.
        getMainFrame().getSessionController().removeListener(threadModel);
    }

    /**
     * Creates the dumps view if needed, takes a dump, and switches to that view.
     */
    public void dumpThreads() {
        ThreadDumpsView dumpW = dumpPanels.get();
        dumpW.createDump();
        showView(dumpW);
    }
}
