/*
 * Hosts a MonitorGraphPanel in a view, connects it to session messages and the shared menu and
 * toolbar, and exposes its selection through SelectedObjects. The constructor registers for
 * messages of getDataClass, and each received MonitorResponse goes straight to
 * graphPanel.updateData. graphPanel is only assigned in initView, so every method that uses it
 * relies on initView having run.
 */
package com.zendeno.frontend.monitor;

import com.A.A.A.F.A;
import com.A.A.A.F.E;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.MonitorResponse;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MonitorEntry;
import com.zendeno.core.model.TypedRef;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.GraphViewSettings;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.views.selection.SelectedObjects;
import com.zendeno.frontend.views.selection.actions.SelectionActionButton;
import com.zendeno.frontend.views.selection.model.CallTreeNode;
import com.zendeno.frontend.window.common.BaseView;
import com.zendeno.frontend.window.common.TableRowSource;

import java.awt.BorderLayout;

public abstract class MonitorPanel<T extends MonitorGraphPanel> extends BaseView<MainWindow>
    implements MessageListener, QuickSearchHandler, SelectedObjects {

    private T graphPanel;
    private SelectionActionButton popupButton = new SelectionActionButton(this);

    protected abstract T createGraph();

    protected abstract String getTitle();

    protected abstract String getViewName();

    protected abstract Class<? extends CommResult> getDataClass();

    protected abstract void prepareSidebar(SessionController session);

    protected abstract FreezeAction getModel();

    /**
     * Changes the object returned by copy() on the owner's settings rather than the settings
     * object itself, setting the monitor-view and text-mode flags.
     */
    private static TableRowSource<MainWindow> createGraphOptions(MonitorsView monitorsView, boolean isTextMode) {
        GraphViewSettings options = (GraphViewSettings) monitorsView.getViewSettings().copy();
        options.setMonitorView(true);
        options.setTextMode(isTextMode);
        return options;
    }

    public MonitorPanel(MonitorsView owner, boolean isTextMode) {
        // Static, so it can run inside the super call before the instance is initialised.
        super(owner, MonitorPanel.createGraphOptions(owner, isTextMode));
        setViewTitle(getTitle());
        // Registers for messages of the subclass's data class.
        owner.getWindow().getSessionController().addMessageListener(getDataClass(), this);
    }

    public T getGraphPanel() {
        return graphPanel;
    }

    /**
     * Requests fresh data and prepares the sidebar only when the session is connected, not offline
     * and not frozen.
     */
    public void activate() {
        super.activate();
        installZoomControl(graphPanel.getZoomControl());
        SessionController session = ((MainWindow) getWindow()).getSessionController();
        if (session.isConnected() && !session.isOffline() && !getModel().isFrozen()) {
            session.requestUpdate();
            prepareSidebar(session);
        }
    }

    public void messageReceived(Message message) {
        // The cast relies on messages for getDataClass carrying a MonitorResponse.
        final MonitorResponse data = (MonitorResponse) message.getContent();
        graphPanel.updateData(data);
    }


    /**
     * The FreezeAction derives the interval from the window's default interval.
     */
    public int getUpdateInterval() {
        return getModel().computeUpdateInterval(((MainWindow) getWindow()).getDefaultUpdateInterval());
    }

    protected void addMenuItems(E menuBuilder) {
        super.addMenuItems(menuBuilder);
        menuBuilder.M(getModel(), E.D);
        menuBuilder.M(popupButton, E.G);
        menuBuilder.H(E.G);
        menuBuilder.M(graphPanel.getZoomControl(), E.G);
    }

    protected void addToolbarItems(A toolbarLayout) {
        super.addToolbarItems(toolbarLayout);
        toolbarLayout.M(getModel(), A.F);
        toolbarLayout.M(popupButton, A.M);
    }

    protected void createContent() {
        super.createContent();
        getContentPanel().add(graphPanel, BorderLayout.CENTER);
    }

    /**
     * Refreshes only when not frozen, while showing, and when the changed view is "threads" or
     * this view's own name.
     */
    public boolean isUpdateRequired(String viewUid) {
        return !getModel().isFrozen() && (viewUid.equals("threads") || viewUid.equals(getViewName())) && isShowing();
    }

    /**
     * Clearing the view also empties the graph caches through reset.
     */
    public void clear() {
        super.clear();
        graphPanel.reset();
    }

    public void sessionStopped() {
        super.sessionStopped();
        popupButton.setEnabled(false);
    }

    public SelectionActionButton getPopupButton() {
        return popupButton;
    }

    /**
     * Only a monitor entry can be selected here, so every other selection kind reports none.
     */
    public boolean hasClassSelection() {
        return false; 
    }


   
    public TypedRef[] getSelectedTypes() {
        return null;
    }

    
    public CallTreeNode getSelectedCallTreeNode() {
        return null;
    }

    public boolean hasPackageSelection() {
        return false;
    }

    
    public AggregationLevel getAggregationLevel() {
        return null;
    }

    
    public CallTreeNode getSelectedBacktraceNode() {
        return null;
    }

    
    public boolean hasAllocationSelection() {
        return false;
    }

   
    /**
     * Follows the monitor node selected in the graph; null for a thread node or no selection.
     */
    public MonitorEntry getSelectedMonitorEntry() {
        return graphPanel.getSelectedFrame();
    }

    /**
     * Created first, so graphPanel is already set when the base initialisation runs.
     */
    protected void initView() {
        graphPanel = createGraph();
        super.initView();
    }

    public MonitorsView getParentView() {
        return (MonitorsView) super.getParentView();
    }
}
