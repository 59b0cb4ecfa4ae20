/*
 * Base for CPU section panels. It exposes one ProbeSelection, adds sections to the frame's main
 * panel and registers itself for activation on load. Each lifecycle callback is passed on to every
 * section that getVisibleSections returns, and the three data callbacks do nothing until a
 * subclass overrides them. The static helpers build a queue of refresh tasks for lazily created
 * sections and then run it.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.util.Activatable;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.SelectionHolder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;

import java.util.LinkedList;

@SuppressWarnings("serial")
public abstract class CpuViewBase extends SectionPanel<SessionFrame> implements SelectionHolder {

    public static final ViewAvailability availability = new ViewAvailability();

    /**
     * Created with the panel and returned unchanged by getSelection; nothing in this class
     * replaces it.
     */
    private ProbeSelection selection = new ProbeSelection();

    public CpuViewBase(SessionFrame panel, ViewColumn<SessionFrame> config) {
        super(panel, config);
    }

    @Override
    public ProbeSelection getSelection() {
        return selection;
    }

    @Override
    public void buildSection(AutoUpdatable<SessionFrame> section) {
        getFrame().getMainPanel().addSection(section);
    }

    @Override
    public void onLoad() {
        SessionFrame panel = getFrame();
        // The cast requires the runtime object to implement Activatable; otherwise onLoad throws
        // ClassCastException.
        panel.getMainPanel().getActivationManager().register((Activatable) this);
    }

    public void onProfilingEvent(DataSet result) {
        // empty default implementation
    }

    public void onProfilingEventData(DataSet result, LoadConnection connection) {
        // empty default implementation
    }

    public void onDataReset() {
        // empty default implementation
    }

    /**
     * Only sections from getVisibleSections receive the event, here and in the callbacks below;
     * other sections miss it.
     */
    public void onDeactivated() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.viewDeactivated();
        }
    }

    public void onSessionStopped() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.sessionStopped();
        }
    }

    public void onSessionStarted() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.sessionStarted();
        }
    }

    public void onActivated() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.viewActivated();
        }
    }

    public void onSnapshotLoaded() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.snapshotLoaded();
        }
    }

    public void onSnapshotClosed() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.snapshotClosed();
        }
    }

    public void onSessionChanged() {
        for (AutoUpdatable section : getVisibleSections()) {
            section.sessionChanged();
        }
    }

    /**
     * Queues the task only if the lazy value already exists, so a refresh never forces a section
     * to be built; the task is not run here.
     */
    public static void runWhenLoaded(LazyValue<? extends AutoUpdatable> toggle, LinkedList<Runnable> queue, Runnable runnable) {
        if (toggle.isCreated()) {
            queueRunnable(toggle.get(), queue, runnable);
        }
    }

    // deferred sections run after the others
    public static void queueRunnable(AutoUpdatable w, LinkedList<Runnable> queue, Runnable runnable) {
        // Example: queueing non-deferred A, then non-deferred B, then deferred C gives B, A, C, so
        // non-deferred tasks run in reverse queueing order.
        if (w.isDeferred()) {
            queue.addLast(runnable);
        } else {
            queue.addFirst(runnable);
        }
    }

    /**
     * Runs the tasks in list order on the calling thread; an exception from one task stops the
     * rest.
     */
    public static void runQueued(LinkedList<Runnable> runnables) {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

}
