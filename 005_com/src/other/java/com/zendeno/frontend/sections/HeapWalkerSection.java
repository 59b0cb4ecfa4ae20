/*
 * Heap walker section. It listens for ProbeSnapshot data to track whether the profiled JVM traces
 * objects and to react to a blocking state, and it feeds GC snapshots into a DescriptionContext
 * view that a LazyHolder builds on demand. buildComponents assigns the holder and layoutComponents
 * registers it as ViewType.HEAP_WALKER, and most public methods go through that holder. Its
 * availability policy switches off the offline, HPROF and PHD checks.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyHolder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.d.display.DetailColumn;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * View of the Heap Walker.
 */
public class HeapWalkerSection extends AbstractSection implements DataListener {

    public static final String SECTION_TITLE = FrontendMessages.getMessage("heap.walker.section.title");

    private final static String HEAP_WALKER_ID = "zendeno.heapWalker";
    private static final Icon smallIcon = DialogUtil.loadIcon("heapwalker_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("heapwalker_32.png");
    /**
     * Null until buildComponents runs; applyStatus, getPanel, reloadPanel, refreshData and
     * getNavigationHistory all dereference it.
     */
    private LazyHolder<DescriptionContext> panelHolder;

    /**
     * Overwritten by each ProbeSnapshot event, and false until the first event arrives.
     */
    private boolean objectTrackingEnabled = false;
    
    /**
     * With offlineDisabled set, ViewAvailability skips its offline, HPROF and PHD checks, so the
     * heap walker stays available in those sessions. Every other restriction flag keeps its
     * default, so those checks are skipped too.
     */
    private static DetailColumn<FrontendContext> createHeapWalkerPolicy() {
		ViewAvailability policy = new ViewAvailability();
		policy.setOfflineDisabled(true);
		return policy;
	}

	public HeapWalkerSection(FrontendContext owner, ViewMode viewMode) {
        super(owner, createHeapWalkerPolicy(), viewMode);
        init(SECTION_TITLE);
        // Subscribes only to ProbeSnapshot events, yet profilingDataAvailable still checks the
        // type before applying the status.
        owner.getSessionState().addDataListener(ProbeSnapshot.class, this);
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof ProbeSnapshot) {
            applyStatus((ProbeSnapshot) data);
        }
    }

    /**
     * Tells wheter the profiled JVM is tracing objects.
     * 
     * @return true only if the JVM is tracing objects
     */
    public boolean isObjectTrackingEnabled() {
        return objectTrackingEnabled;
    }

    private void applyStatus(ProbeSnapshot status) {
    	objectTrackingEnabled = status.isTracing();
        // For a blocking status, the view is fetched through get and told to handle the blocking;
        // the tracing flag is updated either way.
        if (status.isBlocking()) {
            panelHolder.get().handleBlocking();
        }
    }
    
    @Override
    public Icon getIcon(boolean large) {
        return  large ? largeIcon : smallIcon;
    }

    @Override
    public String getTitle() {
        return HEAP_WALKER_ID;
    }

    public DescriptionContext getPanel() {
        return panelHolder.get();
    }

    public void reloadPanel() {
        getPanel().reload();
    }

    @Override
    public void onProfileData(final GcSnapshot gcSnapshot) {
        panelHolder.whenCreated(descriptionContext -> {
            // Both handlers come from the view itself, so the snapshot pushes its data and state
            // changes straight into this DescriptionContext.
            gcSnapshot.addDataHandler(descriptionContext.getDataHandler());
            gcSnapshot.addStateHandler(descriptionContext.getStateHandler());
        });
    }

    @Override
    public void onProfileDataUpdate(final GcSnapshot gcSnapshot, ProfilerLoader state) {
        panelHolder.ifCreated(panel -> panel.update(gcSnapshot));
    }

    @Override
    public void refreshData() {
        getPanel().refresh();
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        panelHolder = new LazyHolder<DescriptionContext>(() -> new DescriptionContext(this));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addSection(new ViewDescriptor(ViewType.HEAP_WALKER, panelHolder));
    }

	@Override
	public NavigationHistory getNavigationHistory(MouseEvent event) {
		return panelHolder.get().getNavigationHistory(event);
	}
}
