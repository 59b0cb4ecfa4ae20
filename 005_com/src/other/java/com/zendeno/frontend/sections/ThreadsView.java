/*
 * Threads section of the profiler frontend. It hosts the thread history view plus a thread monitor
 * and a thread dump controller that are created lazily. It listens on the event bus for thread
 * data and probe snapshots and forwards profile data to its sub-views. The latest thread set is
 * kept and returned by getThreads. The dump controller's factory reads threadDumpAction when it
 * first runs, so the action created in preBuild must exist by then.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.dock.DockableItem;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.data.snapshot.ThreadData;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.threaddump.ThreadDumpController;
import com.zendeno.frontend.threaddump.ThreadHistoryView;
import com.zendeno.frontend.threaddump.ThreadMonitorView;
import com.zendeno.frontend.k.j.actions.TakeThreadDumpAction;
import com.zendeno.frontend.ui.view.Availability;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsView extends AbstractSection implements DataListener {
    /**
     * Loaded once from the frontend messages when the class initializes; getTitle returns VIEW_ID
     * instead.
     */
    public static final String TITLE = loadTitle();
    private static final String VIEW_ID = "zendeno.threads"; //$NON-NLS-1$

    private static String loadTitle() {
        return FrontendMessages.getMessage("threads.section.title"); //$NON-NLS-1$
    }

    private static final Icon SMALL_ICON = DialogUtil.loadIcon("threads_16.png"); //$NON-NLS-1$
    private static final Icon LARGE_ICON = DialogUtil.loadIcon("threads_32.png"); //$NON-NLS-1$

    // sub-views
    private ThreadHistoryView history;
    /**
     * The monitor and the dump controller are built only on the first get(). Until then, ifCreated
     * calls skip them.
     */
    private LazyHolder<ThreadMonitorView> monitorHolder;
    private LazyHolder<ThreadDumpController> dumpHolder;
    private TakeThreadDumpAction threadDumpAction;

    private Set<ThreadRecord> threads;

    /**
     * The availability has snapshots disabled and is passed to the base constructor before any
     * other setup.
     */
    private static Availability<FrontendContext> createAvailability() {
        ViewAvailability result = new ViewAvailability();
        result.setSnapshotDisabled(true);
        return result;
    }

    public ThreadsView(FrontendContext frontendModel, ViewMode viewMode) {
        super(frontendModel, createAvailability(), viewMode);

        setup(TITLE);

        EventBus eventBus = frontendModel.getEventBus();
        // Both data types arrive at profilingDataAvailable, which tells them apart by their
        // runtime type.
        eventBus.subscribe(ThreadData.class, this);
        eventBus.subscribe(ProbeSnapshot.class, this);
    }

    @Override
    public Icon getIcon(boolean largeIcon) {
        return largeIcon ? LARGE_ICON : SMALL_ICON;
    }

    @Override
    public String getTitle() {
        return VIEW_ID;
    }

    @Override
    public synchronized void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof ThreadData) {
            handleThreadData((ThreadData) data);
        } else if (data instanceof ProbeSnapshot) {
            handleProbeSnapshot((ProbeSnapshot) data);
        }
    }

    private void handleThreadData(ThreadData threadData) {
        // The thread set is replaced, not merged. The history view refreshes every time, while the
        // monitor view is refreshed here only if it already exists.
        threads = threadData.getThreads();
        history.refreshThreads();
        monitorHolder.ifCreated(ThreadMonitorView::refreshData);
    }

    private void handleProbeSnapshot(ProbeSnapshot probeSnapshot) {
        if (probeSnapshot.isWaiting()) {
            // get() is used here, unlike the ifCreated calls elsewhere, so a waiting snapshot
            // brings the dump controller into existence.
            dumpHolder.get().startWaiting();
        }
    }

    public Set<ThreadRecord> getThreads() {
        return threads;
    }

    @Override
    public void onProfileData(GcSnapshot snapshot) {
        history.onProfileData(snapshot);
        // Full profile data reaches the dump controller through ifCreated, while updates below go
        // through onCreated.
        dumpHolder.ifCreated(c -> c.onProfileData(snapshot));
    }

    @Override
    public void onProfileDataUpdate(GcSnapshot snapshot, ProfilerLoader loader) {
        history.onProfileDataUpdate(snapshot);
        dumpHolder.onCreated(c -> c.onProfileDataUpdate(snapshot));
    }

    public TakeThreadDumpAction getThreadDumpAction() {
        return threadDumpAction;
    }

    @Override
    protected void preBuild() {
        super.preBuild();

        // The dump controller factory hands this action to each new controller, so it has to be
        // created before any controller is built.
        threadDumpAction = new TakeThreadDumpAction(this);
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();

        history = new ThreadHistoryView(this);
        monitorHolder = new LazyHolder<>(() -> new ThreadMonitorView(this));
        monitorHolder.onCreated(ThreadMonitorView::refreshData);
        dumpHolder = new LazyHolder<>(() -> new ThreadDumpController(this, threadDumpAction));

        // The history view is registered on the event bus during the build; activateSection
        // unregisters it again.
        getOwner().getEventBus().register(history);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        addItem((DockableItem) history);
        // The thread monitor tab is left out for JFR data, while the dump tab is always added.
        if (!isJfr()) {
            addItem(new ViewDescriptor(ViewType.THREAD_MONITOR, monitorHolder));
        }
        addItem(new ViewDescriptor(ViewType.THREAD_DUMPS, dumpHolder));
    }

    @Override
    public void resumeSection() {
        super.resumeSection();
        // After resuming or closing, the dump action is enabled only while the event bus is not
        // recording; reloadSection always disables it.
        updateEnabledState();
    }

    @Override
    public void closeSection() {
        super.closeSection();
        updateEnabledState();
    }

    @Override
    public void reloadSection() {
        super.reloadSection();
        threadDumpAction.setEnabled(false);
    }

    private void updateEnabledState() {
        threadDumpAction.setEnabled(!getOwner().getEventBus().isRecording());
    }

    @Override
    public void activateSection() {
        super.activateSection();
        getOwner().getEventBus().unregister(history);
    }

    public void showThreadDumps() {
        // Builds the dump controller if needed, switches it to recording and adds that same
        // controller as an item.
        dumpHolder.get().setRecording(true);
        addItem(dumpHolder.get());
    }
}
