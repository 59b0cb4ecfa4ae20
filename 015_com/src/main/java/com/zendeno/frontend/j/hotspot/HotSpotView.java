/*
 * Hot spot view for a live session that requests hot spots from the profiled side and shows the
 * returned call tree. refresh builds a request from the session's aggregation level, filters,
 * threads, thread state and the selected hot spot options, sends it, and keeps the returned id.
 * Responses reach profilingDataAvailable on the delivering thread and are moved to the UI thread.
 * There, only a trace response matching the last id is applied. The options panel triggers reloads
 * when its selection changes, is enabled only while the session runs, and decides the value column
 * title, value unit and node expansion.
 */
package com.zendeno.frontend.j.hotspot;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.OptionsContributor;
import com.welneria.framework.gui.builder.HeaderBuilder;
import com.welneria.framework.gui.render.IconProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileFilter;
import com.zendeno.core.protocol.client.ClientState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.client.ThreadTreeResponse;
import com.zendeno.core.protocol.client.TraceViewResponse;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.protocol.request.HotSpotRequest;
import com.zendeno.core.protocol.request.ThreadContributionRequest;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.actions.nodes.CpuNodeActionFactory;
import com.zendeno.frontend.actions.nodes.NodeActionFactory;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.view.NodeFormatter;
import com.zendeno.frontend.ui.view.TreeViewSupport;
import com.zendeno.frontend.ui.view.common.CallNodeFormatter;
import com.zendeno.frontend.ui.view.common.Icons;
import com.zendeno.frontend.ui.view.settings.FilterSettings;
import com.zendeno.frontend.views.HotSpotIgnoreAction;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.calltree.base.AbstractCallTreeView;
import com.zendeno.frontend.views.calltree.base.ViewNode;
import com.zendeno.frontend.views.calltree.model.builder.BuildListener;
import com.zendeno.frontend.views.calltree.model.builder.HotSpotTreeModelBuilder;
import com.zendeno.frontend.views.calltree.model.builder.TreeModelBuilder;
import com.zendeno.frontend.views.calltree.render.TimeColumnRenderer;
import com.zendeno.frontend.views.calltree.threads.ThreadSelector;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.calltree.tracking.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree.tracking.HotSpotSettings;
import com.zendeno.frontend.calltree.tracking.HotSpotType;
import com.zendeno.frontend.calltree.tracking.RemovedNodesPanel;
import com.zendeno.frontend.calltree.tracking.ResetRootPanel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.tracking.TreeTableState;
import com.zendeno.frontend.calltree.tracking.ValueUnit;
import com.zendeno.frontend.views.calltree.tracking.ViewController;
import com.zendeno.frontend.views.calltree.tracking.state.TrackingSelection;
import com.zendeno.frontend.threadtree.SessionWarningPanel;
import com.zendeno.settings.view.SettingsBase;
import com.zendeno.settings.view.TraceViewSettings;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

public class HotSpotView extends AbstractCallTreeView implements OptionsContributor, TreeViewSupport
{
    /**
     * Options panel whose current HotSpotSettings selection shapes each request, the value column
     * title and node expansion; it is created in initComponents.
     */
    private HotSpotOptionsPanel hotSpotOptions;

    /**
     * Id of the last hot spot request sent, or -1 after construction or resetState; updateFromData
     * ignores any trace response whose id differs.
     */
    private int requestId;
    /**
     * Single-thread flag of the last sent request, handed to setCallTree when its response is
     * applied.
     */
    private boolean singleThread;

    /**
     * Warning panel attached in setupComponents, updated with each applied response and reset when
     * the session stops.
     */
    private SessionWarningPanel dataCollector;
    
    public HotSpotView(HotSpotIgnoreAction session)
    {
        super(session);
        requestId = -1;
        singleThread = false;

        setViewType(ViewType.HOT_SPOTS);

        // Registers for trace and thread-tree responses and for data events, so
        // profilingDataAvailable receives both hot spot results and thread contribution results.
        com.zendeno.frontend.ActionHost actionHost = ((FrontendContext) getContext()).getActionHost();
        actionHost.addResponseListener(TraceViewResponse.class, this);
        actionHost.addResponseListener(ThreadTreeResponse.class, this);
        actionHost.addDataListener((ViewKeys) this);
    }

    protected boolean usesThreadSelector()
    {
        return true;
    }

    protected NodeFormatter createNodeFormatter()
    {
        return new CallNodeFormatter((FrontendContext) getContext());
    }

    protected IconProvider getIconProvider()
    {
        return this;
    }

    public boolean isActionEnabled(String action)
    {
        // Actions stay disabled for offline sessions even when the superclass would enable them.
        return super.isActionEnabled(action) && !((FrontendContext) getContext()).getSessionConf().isOffline();
    }

    protected boolean matchesCategory(String category)
    {
        // Also answers to the "cpu" category, in addition to whatever the superclass matches.
        return super.matchesCategory(category) || category.equals("cpu");
    }

    protected ViewController getViewController()
    {
        return getSession().getViewController();
    }

    protected boolean loadOptions(Properties properties)
    {
        // Delegates to the options panel, so initComponents must already have created it.
        return hotSpotOptions.loadProperties(properties);
    }

    public TraceViewSettings getTraceViewSettings()
    {
        return getViewConfig().getTraceViewSettings();
    }

    protected FilterSettings getSettings()
    {
        return getSession().getFilterSettings();
    }

    protected void reload(boolean resetView, boolean keepState)
    {
        getSession().reload(false, false);
    }

    protected ThreadSelector getThreadSelector()
    {
        return getSession().getThreadSelector();
    }

    public boolean isThreadAware()
    {
        return true;
    }

    public TrackingSelection getTrackingSelection()
    {
        return getSession().getCallTreeContext().getTrackingSelection();
    }

    public CallTreeContext getCallTreeContext()
    {
        return getSession().getCallTreeContext();
    }

    public void resetState()
    {
        super.resetState();
        // Clearing the id makes updateFromData ignore any response still in flight.
        requestId = -1;
    }

    public void sessionStopped()
    {
        super.sessionStopped();
        // Options can only be changed while the session runs; stopping also clears the warning
        // panel.
        hotSpotOptions.setEnabled(false);
        dataCollector.reset();
    }

    public void sessionStarted()
    {
        super.sessionStarted();
        hotSpotOptions.setEnabled(true);
    }

    public void sessionPaused()
    {
        super.sessionPaused();
        hotSpotOptions.setEnabled(false);
    }

    /**
     * Offline sessions ignore all data events. Trace and thread-tree responses are handed to the
     * UI thread through invokeLater, and every other response goes to the superclass.
     */
    public synchronized void profilingDataAvailable(DataEvent event)
    {
        ProfilingData response = event.getResponse();
        if (((FrontendContext) getContext()).getSessionConf().isOffline())
            return;
        if (response instanceof TraceViewResponse) {
            TraceViewResponse traceviewresponse = (TraceViewResponse) response;
            EditorUiUtils.invokeLater(() -> {
                updateFromData(traceviewresponse);
            });
        } else if (response instanceof ThreadTreeResponse) {
            ThreadTreeResponse threadtreeresponse = (ThreadTreeResponse) response;
            EditorUiUtils.invokeLater(() -> {
                // Thread-tree responses answer requestThreadContributions and are shown without
                // any request-id check.
                showThreadContributions(threadtreeresponse, "The following threads contribute to the selected hot spot:", "Because of the cutoff in the list of hot spots, the selected hot spot may not be visible for the single thread. In that case, enter a part of the node name in the view filter text field." );
           });
        } else {
            super.profilingDataAvailable(event);
        }
    }
    
    /**
     * Does nothing while the view is frozen or disposed. The id and flag are stored after sending
     * so that updateFromData can match the response to this request.
     */
    public synchronized void refresh(boolean singleThread)
    {
        if (isFrozen() || isDisposed()) {
            return;
        }
        HotSpotRequest request = buildRequest(singleThread, getKnownNodes());
        requestId = ((FrontendContext) getContext()).getActionHost().sendRequest(request);
        this.singleThread = singleThread;
    }
    
    /**
     * Takes the aggregation level from the view controller and the filters from the filter
     * settings. Known nodes are sent only outside single-thread mode. It also adds the thread
     * state filter, the options of the selected hot spot settings and the selected threads.
     */
    private HotSpotRequest buildRequest(boolean singleThread, CallTree knownNodes) {
      HotSpotIgnoreAction session = getSession();
      ViewController tvctrl = session.getViewController();
      FilterSettings es = session.getFilterSettings();
      HotSpotSettings hss = (HotSpotSettings)hotSpotOptions.getSelection();
      
      HotSpotRequest request = new HotSpotRequest(tvctrl.getAggregationLevel(), es.getFilters(),
          singleThread ? null : knownNodes, getThreadState(), hss.getOptions(),
          false, getThreads());
      // Total mode is requested only when the selected type is TOTAL. The cutoff and the filter
      // model's profile filter are then applied, and prepareRequest receives the final request.
      request = request.withTotal(hss.getType() == HotSpotType.TOTAL);
      request = request.withCutoff(getCutoff());
      request = request.withFilter(getFilterModel().getProfileFilter());
      return prepareRequest(request);
    }
    
    private int getCutoff() {
      // Base cutoff of 100 shifted by the inherited offset; for example, an offset of 50 yields a
      // cutoff of 150.
      return 100 + getCutoffOffset();
    }
    
    private void updateFromData(TraceViewResponse response) {
      // Drops responses to superseded or reset requests, so only the answer to the latest refresh
      // reaches the tree.
      if (response.getRequestId() != requestId) return;
      
      // Filter settings are reapplied first. Then the tree and total time are installed together
      // with the flag of the request that produced them.
      applySettings(getSession().getFilterSettings());
      
      setCallTree(response.getCallTree(), response.getTotalTime(), singleThread);
      updateView();

      dataCollector.update(response);
    }
    
    protected List<ObjectLocation> getThreads() {
      return getSession().getSelectedThreads();
    }

    public void add(JPanel panel)
    {
        panel.add(new JLabel("Hot spot options:"));
        // The second argument is a layout constraint string for the supplied panel.
        panel.add(hotSpotOptions, "sgy dropdown");
    }

    protected NodeActionFactory createNodeActionFactory()
    {
        return new CpuNodeActionFactory((FrontendContext) getContext());
    }

    protected OptionsContributor getOptionsContributor()
    {
        return this;
    }

    protected void initComponents()
    {
        // When the container samples, the panel uses samples as its unit and runs in sampling
        // mode; otherwise it uses times. Both components exist before the superclass
        // initialization runs.
        hotSpotOptions = new HotSpotOptionsPanel(getContainer().isSampling() ? ValueUnit.SAMPLES : ValueUnit.TIMES, getContainer().isSampling());
        dataCollector = new SessionWarningPanel((FrontendContext) getContext());
        super.initComponents();
    }

    protected void setupComponents()
    {
        super.setupComponents();
        dataCollector.attach(this);
        restoreState();
    }

    protected String getValueColumnTitle()
    {
        // Falls back to the superclass title while the options panel has not been created yet.
        return hotSpotOptions == null ? super.getValueColumnTitle() : hotSpotOptions.getColumnTitle();
    }

    protected void addCommandLineOptions(List<CliOption> options)
    {
        super.addCommandLineOptions(options);
        hotSpotOptions.addOptions(options);
    }

    protected void setupListeners()
    {
        super.setupListeners();
        // On a selection change, the column header is retitled, the session cursor is changed and
        // the session is reloaded with its first flag set.
        ActionListener listener = event -> {
            HotSpotIgnoreAction ignore = getSession();
            getValueColumn().setHeaderValue(hotSpotOptions.getColumnTitle());
            ignore.setCursor(Cursor.getPredefinedCursor(3));
            ignore.reload(true, false);
        };
        hotSpotOptions.addActionListener(listener);
    }

    protected TreeTableState.Snapshot createStateSnapshot()
    {
        return new TreeTableState.Snapshot();
    }

    public String getViewName()
    {
        return "Hot Spots";
    }

    protected boolean canExpandNodes()
    {
        // TOTAL hot spots are shown without expandable nodes; the other types defer to the
        // superclass.
        if (((HotSpotSettings) hotSpotOptions.getSelection()).getType() == HotSpotType.TOTAL)
            return false;
        else
            return super.canExpandNodes();
    }

    public Icon getIcon(Object obj)
    {
        // Keeps a node's own icon unless it is the default, method or collapsed icon. In that
        // case, and for any non-node object, the superclass chooses.
        if (obj instanceof ViewNode)
        {
            ViewNode node = (ViewNode)obj;
            Icon icon = node.getNodeIcon();
            if (icon != Icons.DEFAULT_ICON && icon != Icons.METHOD_ICON && icon != Icons.COLLAPSED_ICON) {
                return icon;
            }
        }
        return super.getIcon(obj);
    }

    protected void addSummaryEntries(List<SelectableItem> entries)
    {
        super.addSummaryEntries(entries);
        hotSpotOptions.addSummary(entries);
        // After the inherited entries come the options, the reset roots for the selected threads
        // and the nodes removed from the tree state.
        ResetRootPanel.addResetRootEntries(entries, getThreads(), getResetRoot());
        RemovedNodesPanel.addEntries(entries, getCallTreeContext().getTreeState().getRemovedNodes());
    }

    public void updateColumns()
    {
        super.updateColumns();
        // Only sampling sessions are adjusted. The unit becomes samples when the thread-state
        // filter is RUNNING and times for any other state. The header is retitled, and a time
        // renderer is rescaled to the tree total when a tree model exists.
        if (getContainer().isSampling())
        {
            hotSpotOptions.setValueUnit(getThreadState() == ThreadStateFilter.RUNNING ? ValueUnit.SAMPLES : ValueUnit.TIMES);
            TableColumn tablecolumn = getValueColumn();
            tablecolumn.setHeaderValue(hotSpotOptions.getColumnTitle());
            TableCellRenderer tablecellrenderer = tablecolumn.getCellRenderer();
            ThreadTreeModel threadtreemodel = getTreeModel();
            if ((tablecellrenderer instanceof TimeColumnRenderer) && threadtreemodel != null) {
                ((TimeColumnRenderer) tablecellrenderer).setScale(threadtreemodel.getTotal());
            }
        }
    }

    private HotSpotIgnoreAction getSession()
    {
        // Every accessor relies on this cast, so a container of another type throws
        // ClassCastException.
        return (HotSpotIgnoreAction) getContainer();
    }

    protected void addHeaderInfo(HeaderBuilder builder)
    {
        super.addHeaderInfo(builder);
        builder.addComponent(getSession().getThreadSelector(), headerGroup);
        builder.addSeparator(headerGroup);
    }

    protected void addMenuItems(MenuBuilder builder)
    {
        super.addMenuItems(builder);
        builder.addComponent(getSession().getThreadSelector(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
    }

    protected ProfileFilter getProfileFilter()
    {
        return getSession().getCallTreeContext().getFilterModel().getProfileFilter();
    }

    protected boolean supportsFiltering()
    {
        return true;
    }

    public boolean isAvailable(ClientState.Capabilities capabilities)
    {
        // Read-only clients do not get this view.
        return !capabilities.isReadOnly();
    }

    protected boolean supportsThreadContributions()
    {
        return true;
    }

    public void requestThreadContributions(List<ObjectLocation> threads)
    {
        // Builds a multi-thread request over the currently expanded nodes and wraps it with the
        // chosen threads; the answer arrives as a ThreadTreeResponse. Unlike refresh, this does
        // not record the request id.
        HotSpotRequest request = buildRequest(false, getExpandedNodes());
        ((FrontendContext) getContext()).getActionHost().sendRequest(new ThreadContributionRequest(threads, request));
    }

    public HotSpotTreeModelBuilder createTreeModel(DefaultMutableTreeNode node, List<ObjectLocation> list, BuildListener listener)
    {
        ViewController ctrl = getViewController();
        // Passes the selected options, display mode, formats, sort order, column settings and
        // thread selector to the builder, with ProfileFilter.NONE, an empty string and null as
        // fixed arguments.
        return new HotSpotTreeModelBuilder(node, listener, list, getViewFilter(), ctrl.getDisplayOptions().getMode(), ctrl.getFormatFlags(), ctrl.getNodeFormat(), getIconProvider(), getContainer().getNameFormatter(), getSession().getCallTreeContext(), ProfileFilter.NONE, "", null, (HotSpotSettings) hotSpotOptions.getSelection(), getSortOrder(), getColumnSettings(), getThreadSelector());
    }

    public TreeModelBuilder buildTreeModel(DefaultMutableTreeNode result, List list, BuildListener listener)
    {
        // Untyped entry point that delegates to createTreeModel.
        return createTreeModel(result, list, listener);
    }

    public SettingsBase getViewSettings() {
      return getTraceViewSettings();
    }
}
