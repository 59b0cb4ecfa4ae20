/*
 * Base for frame sections: it keeps the section's ViewMode and its own ListenerRegistry, registers
 * views with the frame's view manager and registers this object with that manager's event bus.
 * Each lifecycle notification is passed to every view returned by getViews. The onDataUpdate and
 * onViewShown methods are empty hooks that subclasses override. The static helpers build a
 * LinkedList of tasks with the active view's tasks at the end, then run the list in order.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.bus.BusListener;
import com.welneria.framework.gui.holder.ComponentHolder;
import com.zendeno.core.source.context.EventSink;
import com.zendeno.core.source.modes.ListenerRegistry;
import com.zendeno.core.source.modes.ListenerSource;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.util.LinkedList;

public abstract class BaseView extends ViewContext<FrontendFrame> implements ListenerSource {
    /**
     * Shared instance with ViewAvailability defaults: liveFlag true, every other flag false and no
     * probe key.
     */
    public static final ViewAvailability disabledPolicy = new ViewAvailability();
    private ListenerRegistry navigationState = new ListenerRegistry();
    private ViewMode viewKind;

    public BaseView(FrontendFrame frame, ViewDataProvider<FrontendFrame> provider, ViewMode kind) {
        super(frame, provider);
        this.viewKind = kind;
    }

    public boolean isJfr() {
        return viewKind == ViewMode.JFR;
    }

    @Override
    public ListenerRegistry getListeners() {
        return navigationState;
    }

    @Override
    public void registerView(ViewPanel<FrontendFrame> view) {
        getFrame().getViewManager().addView(view);
    }

    @Override
    public void register() {
        // The cast requires the concrete subclass to implement BusListener; otherwise it throws
        // ClassCastException.
        getFrame().getViewManager().getEventBus().register((BusListener) this);
    }

    public void onDataUpdate(SessionState state) {
    }

    public void onDataUpdate(SessionState state, ZendeNoSource source) {
    }

    public void onViewShown() {
    }

    public void notifyViewsShown() {
        // Each view is detached first. Only then, for sections that are also an EventSink such as
        // HeapWalkerView, is this object removed as a consumer from the controller.
        for (ViewPanel view : getViews()) {
            view.detach();
        }
        if (this instanceof EventSink) {
            getFrame().getController().removeConsumerEverywhere((EventSink) this);
        }
    }

    public void notifyViewsHidden() {
        for (ViewPanel view : getViews()) {
            view.attachListener();
        }
    }

    public void notifyViewsRefreshed() {
        for (ViewPanel view : getViews()) {
            view.onShow();
        }
    }

    public void notifyViewsFiltered() {
        for (ViewPanel view : getViews()) {
            view.resetCursor();
        }
    }

    public void notifyViewsCleared() {
        for (ViewPanel view : getViews()) {
            view.onHide();
        }
    }

    public void notifyViewsStarted() {
        for (ViewPanel view : getViews()) {
            view.reattach();
        }
    }

    public void notifyViewsStopped() {
        for (ViewPanel view : getViews()) {
            view.show();
        }
    }

    public static void scheduleWhenReady(ComponentHolder<? extends ViewPanel> holder, LinkedList<Runnable> queue, Runnable task) {
        // When the holder has not created its view yet, the task is dropped rather than queued.
        if (holder.isCreated()) {
            queueRunnable(holder.get(), queue, task);
        }
    }

    // tasks for the active view go to the end so they run after the others
    public static void queueRunnable(ViewPanel view, LinkedList<Runnable> queue, Runnable task) {
        // Example: queuing A (inactive), then B (active), then C (inactive) gives [C, A, B], so
        // inactive tasks run in reverse of their queuing order.
        if (view.isActiveView()) {
            queue.addLast(task);
        } else {
            queue.addFirst(task);
        }
    }

    public static void runAll(LinkedList<Runnable> queue) {
        // Runs in list order and leaves the queue as it is; a task that adds to this queue during
        // the loop makes the LinkedList iterator throw ConcurrentModificationException.
        for (Runnable task : queue) {
            task.run();
        }
    }
}
