/*
 * Section that hosts a heap walker view created lazily by walkerHolder. walkerHolder is null until
 * initHolder runs, so initViews, getWalker, the event handler and the data hooks all need that
 * call to come first. Setup goes through initHolder, then initViews, which adds the top-level view
 * over the holder, then attachConsumers, which subscribes to StatusEvent. Each status event is
 * applied through EdtRunner: it updates heapReady and reloads the walker on a reset. Data updates
 * either pass the default walker's heap snapshot and selection into the SessionState or forward
 * the state to each created walker.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.holder.LazyComponentHolder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.zendeno.core.source.context.EventHolder;
import com.zendeno.core.source.context.EventSink;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.core.source.events.StatusEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.stacktrace.ViewDataProvider;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class HeapWalkerView extends BaseView implements EventSink {
    public static final String sectionTitle = FrontendMessages.getMessage("heap.walker.section.title");
    private static final String heapWalkerId = "zendeno.heapWalker";
    private static final Icon smallIcon = Resources.loadIcon("heapwalker_16.png");
    private static final Icon largeIcon = Resources.loadIcon("heapwalker_32.png");
    private LazyComponentHolder<com.zendeno.frontend.sections.heapwalker.HeapWalkerView> walkerHolder;
    /**
     * Written only inside the EdtRunner.invokeLater task in onHeapStateChanged; it stays false
     * until the first StatusEvent arrives.
     */
    private boolean heapReady = false;

    /**
     * Setting offlineFlag turns off the offline, HPROF and PHD checks in ViewAvailability, so this
     * section stays available for connected snapshot sessions; every other flag keeps its default.
     */
    private static ViewDataProvider<MainFrame> createDisabledPolicy() {
        ViewAvailability policy = new ViewAvailability();
        policy.setOfflineFlag(true);
        return policy;
    }

    public HeapWalkerView(MainFrame frame, ViewMode kind) {
        super(frame, createDisabledPolicy(), kind);
        setSectionTitle(sectionTitle);
    }

    @Override
    public void onEvent(EventHolder holder) {
        SessionEvent event = holder.getEvent();
        if (event instanceof StatusEvent) {
            onHeapStateChanged((StatusEvent) event);
        }
    }

    public boolean isHeapReady() {
        return heapReady;
    }

    private void onHeapStateChanged(StatusEvent statusEvent) {
        // Both the heapReady update and the optional reload run later in the EdtRunner task, not
        // on the thread that delivered the event.
        EdtRunner.invokeLater(() -> {
            heapReady = statusEvent.isHeapReady();
            if (statusEvent.isWalkerReset()) {
                walkerHolder.getDefault().reloadWalker();
            }
        });
    }

    @Override
    public Icon getIcon(boolean large) {
        return large ? largeIcon : smallIcon;
    }

    @Override
    public String getId() {
        return heapWalkerId;
    }

    public com.zendeno.frontend.sections.heapwalker.HeapWalkerView getWalker() {
        return walkerHolder.getDefault();
    }

    public void refreshWalker() {
        getWalker().refreshLayout();
    }

    @Override
    public void onDataUpdate(SessionState state) {
        walkerHolder.withDefault(walker -> {
            state.setHeapSnapshot(walker.getHeapSnapshot());
            state.setSelection(walker.getSelection());
        });
    }

    @Override
    public void onDataUpdate(SessionState state, ZendeNoSource source) {
        walkerHolder.forEachCreated(walker -> walker.onDataUpdate(state));
    }

    @Override
    public void onViewShown() {
        SessionController controller = getFrame().getController();
        // Reloads for any snapshot session. For other sessions it reloads only when call-tree mode
        // is off or stale, so a live session with an enabled, fresh mode keeps its data. Unless
        // the session is a snapshot, getCallTreeMode must return non-null here.
        if (controller.isSnapshotType() || !controller.getCallTreeMode().isEnabled() || controller.getCallTreeMode().isStale()) {
            getWalker().reloadData();
        }
    }

    @Override
    protected void initHolder() {
        super.initHolder();
        walkerHolder = new LazyComponentHolder<>(mode -> new com.zendeno.frontend.sections.heapwalker.HeapWalkerView(this, mode));
    }

    @Override
    protected void initViews() {
        super.initViews();
        addTopLevelView(new TopLevelView(TopLevelViewType.HEAP_WALKER, walkerHolder));
    }

    @Override
    protected void attachConsumers() {
        super.attachConsumers();
        // Because this class is an EventSink, BaseView.notifyViewsShown removes this subscription
        // through removeConsumerEverywhere.
        getFrame().getController().addConsumer(StatusEvent.class, this);
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent e) {
        return walkerHolder.getDefault().getNavigationHistory(e);
    }
}
