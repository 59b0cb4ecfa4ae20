/*
 * Base for profiler sections. It holds a TrackingSet and the recording mode, forwards each
 * lifecycle call to every visible view panel, and sends show and refresh requests to the owner's
 * section manager. Subclasses override the empty data hooks to receive snapshots and updates. The
 * static helpers build a task list in which tasks for inactive views come first and the active
 * view's tasks come last, then run that list in order.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.calltree.request.TrackingProvider;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;

import java.util.LinkedList;

/**
 * Common superclass of all views.
 */
public abstract class AbstractSection extends FilterSectionPanel<FrontendContext> implements TrackingProvider {
    
    /** 
     * Policy that says the view is always accessible.
     */
    public final static ViewAvailability DEFAULT_POLICY = new ViewAvailability();
    
    /**
     * Each section instance owns its own set, and getTracking returns it to meet the
     * TrackingProvider contract.
     */
    private TrackingSet sessionState = new TrackingSet();

    private ViewMode recordingFormat;

    /**
     * Creates a view.
     * 
     * @param owner the session
     */
	public AbstractSection(FrontendContext owner, DetailColumn<FrontendContext> policy, ViewMode recordingFormat) {
        super(owner, policy);
		this.recordingFormat = recordingFormat;
	}
	
    /**
     * True only for ViewMode.JFR; any other mode, including a null one passed to the constructor,
     * gives false.
     */
    public boolean isJfr() {
    	return recordingFormat == ViewMode.JFR;
    }

    @Override
    public TrackingSet getTracking() {
        return sessionState;
    }

    @Override
    public void showSection(ViewPanel<FrontendContext> view) {
        getOwner().getSectionManager().showView(view);
    }
    
	@Override
	public void refreshSections() {
		// The cast requires the concrete section to be a Node2 at runtime; otherwise it throws
		// ClassCastException.
		getOwner().getSectionManager().getSectionTree().showNode((Node2) this);
	}

	public void onProfileData(GcSnapshot gcSnapshot) {}

	public void onProfileDataUpdate(GcSnapshot gcSnapshot, ProfilerLoader stats) {}

	public void refreshData() {}

    /**
     * Besides calling each visible panel, a section that implements DataListener registers itself
     * with the session state here. HeapWalkerSection is such a section, so it is registered here
     * as well as through the typed registration in its constructor.
     */
    public void activateSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.detachView();
        }

        if (this instanceof DataListener) {
            getOwner().getSessionState().registerDataListener(((DataListener)this));
        }
	}

    /**
     * Each lifecycle method here forwards one call to every panel from getVisibleSections, in that
     * collection's order, and keeps no state of its own.
     */
    public void suspendSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.registerView();
        }
    }

    public void resumeSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.onActivate();
        }
    }

    public void reloadSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.resetCursor();
        }
    }

	public void pauseSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.onDeactivate();
        }
	}

	public void clearSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.onViewShown();
        }
	}
	
	public void closeSection() {
        for (ViewPanel panel : getVisibleSections()) {
            panel.onViewHidden();
        }
	}

    /**
     * Queues a runnable for the view of the given holder, but only if that view has already been created.
     *
     * @param holder            holder of the view
     * @param allQueuedTasks    list of tasks that gets the runnable added
     * @param runnable          task to queue
     */
    public static void runWhenLoaded(LazyHolder<? extends ViewPanel> holder, LinkedList<Runnable> allQueuedTasks, Runnable runnable) {

        // If the holder's view has not been created yet, the runnable is dropped, not deferred.
        if(holder.isCreated()) {

            ViewPanel view = holder.get();
            queueTask(view, allQueuedTasks, runnable);
        }
    }

    public static void queueTask(ViewPanel view, LinkedList<Runnable> allQueuedTasks, Runnable runnable) {

        //tasks of the active view go to the end of the queue
        if(view.isActiveView()) {

            allQueuedTasks.addLast(runnable);

        } else {

            allQueuedTasks.addFirst(runnable);
        }
    }

    public static void runQueued(LinkedList<Runnable> allQueuedTasks) {

        // Runs tasks in list order on the calling thread and does not clear the list, so running a
        // reused list repeats its tasks.
        for(Runnable task : allQueuedTasks) {

            task.run();
        }
    }
}
