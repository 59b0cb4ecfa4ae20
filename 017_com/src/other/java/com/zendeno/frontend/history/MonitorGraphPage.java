/*
 * Hosts a monitor graph view that a subclass supplies through createGraph, and feeds data to it.
 * The constructor registers the page with the session connection as listener for getEventType.
 * onData casts each payload to MonitorReply and passes it to graph.update. The graph field is set
 * only in createComponents, and the members that dereference it (activate, onData, toolbar and
 * content building, clear) rely on that having run. On activation, a live connection that is not a
 * snapshot is configured once through the subclass hook. The toolbar and the popup menu share one
 * ShowInHeapWalkerAction, which is disabled on disconnect.
 */
package com.zendeno.frontend.history;

import com.A.A.B.K.A;
import com.A.A.B.K.E;
import com.zendeno.core.comm.listeners.DataEvent;
import com.zendeno.core.comm.listeners.DataListener;
import com.zendeno.core.comm.payload.BaseResponse;
import com.zendeno.core.comm.payload.MonitorReply;
import com.zendeno.core.comm.protocol.NameKind;
import com.zendeno.core.data.Filter;
import com.zendeno.core.data.MonitorEvent;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.SessionConnection;
import com.zendeno.frontend.common.views.AbstractPage;
import com.zendeno.frontend.common.views.PageView;
import com.zendeno.frontend.threads.TabAware;
import com.zendeno.frontend.threads.ThreadPageView;
import com.zendeno.frontend.threads.ThreadViewOwner;
import com.zendeno.frontend.threads.tools.DetailsProvider;
import com.zendeno.frontend.allocation.AllocationTreeNode;
import com.zendeno.frontend.trackeractions.ShowInHeapWalkerAction;

public abstract class MonitorGraphPage<Graph extends MonitorGraphView> extends AbstractPage<ProfilingSession> implements DataListener, TabAware, DetailsProvider {
    private Graph graph;
    private ShowInHeapWalkerAction toolbar = new ShowInHeapWalkerAction(this);

    protected abstract Graph createGraph();

    protected abstract String getTitle();

    protected abstract String getId();

    protected abstract Class<? extends BaseResponse> getEventType();

    protected abstract void configure(SessionConnection filterProperties);

    private static PageView<ProfilingSession> createView(ThreadViewOwner owner) {
        // The factory's view is cast to ThreadPageView, so the owner's factory must produce that
        // type; it is set eager before being handed to the superclass.
        ThreadPageView view = (ThreadPageView) owner.getViewFactory().newView();
        view.setEager(true);
        return view;
    }

    public MonitorGraphPage(ThreadViewOwner owner) {
        super(owner, createView(owner));
        // getTitle and getEventType run inside this constructor before subclass fields are
        // initialized, so their implementations must not depend on subclass instance state.
        setTitle(getTitle());
        owner.getSession().getConnection().addDataListener(getEventType(), this);
    }

    public Graph getGraph() {
        return graph;
    }

    @Override
    public void activate() {
        super.activate();
        setPrimaryAction(graph.getPrimaryAction());
        
        SessionConnection filterProperties = ((ProfilingSession)getSession()).getConnection();
        // markConfigured runs before configure so a connection is configured only once even if
        // activate is called again; snapshots and disconnected sessions are skipped.
        if (filterProperties.isConnected() && !filterProperties.isSnapshot() && !filterProperties.isConfigured()) {
            filterProperties.markConfigured();
            configure(filterProperties);
        }
    }

    public void onData(DataEvent data) {
        graph.update((MonitorReply)data.getPayload());
    }

    @Override
    public int getRefreshRate() {
        return ((ProfilingSession)getSession()).getRefreshRate();
    }

    @Override
    protected void fillToolbar(E toolbox) {
        super.fillToolbar(toolbox);
        toolbox.M(toolbar, E.G);
        toolbox.H(E.G);
        toolbox.M(graph.getPrimaryAction(), E.G);
    }

    @Override
    protected void fillPopupMenu(A popupMenu) {
        super.fillPopupMenu(popupMenu);
        popupMenu.M(toolbar, A.M);
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        getContentPanel().add(graph, "Center");
    }

    public boolean showsTab(String tabName) {
        // True for the shared "threads" tab or this page's own id, and only while the page is
        // showing.
        return (tabName.equals("threads") || tabName.equals(getId())) && isShowing();
    }

    @Override
    public void clear() {
        super.clear();
        graph.reset();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        toolbar.setEnabled(false);
    }

    public ShowInHeapWalkerAction getToolbar() {
        return toolbar;
    }

    /**
     * This page supplies no timeline, filters, legend, request or details panel to its callers.
     */
    public boolean hasTimeline() {
        return false;
    }

    public Filter[] getFilters() {
        return null;
    }

    public AllocationTreeNode getLegend() {
        return null;
    }

    public boolean isLegendVisible() {
        return false;
    }

    public NameKind getRequest() {
        return null;
    }

    public AllocationTreeNode getDetailsPanel() {
        return null;
    }

    public boolean isDetailVisible() {
        return false;
    }

    public MonitorEvent getSelectedEvent() {
        return graph.getSelectedEvent();
    }

    @Override
    protected void createComponents() {
        // The graph has to exist before super.createComponents runs so that later steps can use
        // it.
        graph = createGraph();
        super.createComponents();
    }
}
