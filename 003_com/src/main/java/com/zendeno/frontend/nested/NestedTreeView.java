/*
 * A call tree view embedded in a ProbeViewContainer that takes much of its context from the owner:
 * the header, summary, refreshable, probe configuration, icons and display name come from the
 * container or its context. The display mode selects the node class and tree renderer, and only
 * the SIZE mode changes them. The filter state is a NestedViewTableModel: createBottomPanel builds
 * one, and getFilterModel casts the superclass's filter state back to that type. initComponents
 * and registerListeners subscribe this view to the thread view state and the filter model;
 * configureComponents starts updates and dispose stops them. createNestedModel collects the
 * current selections into a NestedCallTreeAnalysis for background computation.
 */
package com.zendeno.frontend.nested;

import com.welneria.framework.gui.Refreshable;
import com.welneria.framework.gui.view.ViewHeader;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.criteria.PayloadCriteria;
import com.zendeno.agent.probe.criteria.ProbeCriteria;
import com.zendeno.agent.probe.structures.PayloadMetric;
import com.zendeno.config.Probe;
import com.zendeno.config.views.options.TreeOptions;
import com.zendeno.core.calls.NodeObject;
import com.zendeno.core.calls.StackFrame;
import com.zendeno.core.calls.TreeSortOrder;
import com.zendeno.core.model.QuickInfoPayloadType;
import com.zendeno.core.model.scope.ProbeValueScope;
import com.zendeno.core.settings.ViewSettings;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.framework.views.ViewHost;
import com.zendeno.frontend.framework.views.ViewOptions;
import com.zendeno.frontend.framework.views.tree.CriteriaFactory;
import com.zendeno.frontend.probes.common.NestedViewTableModel;
import com.zendeno.frontend.probes.common.actions.NoticeSource;
import com.zendeno.frontend.probes.common.analysis.actions.AnalysisContext;
import com.zendeno.frontend.probes.common.analysis.actions.AnalysisScope;
import com.zendeno.frontend.analysis.backtrace.action.CallTreeAnalysis;
import com.zendeno.frontend.probes.common.analysis.actions.NestedCallTreeAnalysis;
import com.zendeno.frontend.probes.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.probes.common.calltree.NodePayload;
import com.zendeno.frontend.probes.common.calltree.ViewState;
import com.zendeno.frontend.probes.common.calltree.summary.SummaryModel;
import com.zendeno.frontend.tree.node2.AbstractCallTreeView;
import com.zendeno.frontend.view.profiling.nodevalues.AbstractCallNodeValue;
import com.zendeno.frontend.probes.sizes.tree.SizeCallTreeNode;
import com.zendeno.frontend.probes.sizes.tree.SizeTreeCellRenderer;
import com.zendeno.frontend.probeview.ProbeView;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.probeview.SessionProbeConfig;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public abstract class NestedTreeView extends AbstractCallTreeView implements ViewHost, ProbeView
{
  /**
   * The owning container; every context lookup in this class goes through it.
   */
  private ProbeViewContainer owner;

  public NestedTreeView(ProbeViewContainer owner)
  {
    super(owner.getDisplayOptions());
    this.owner = owner;
  }
  
  /**
   * @return  the owner
   */
  public ProbeViewContainer getContainer()
  {
    return owner;
  }  
  
  @Override
  public boolean isDetachable()
  {
    return false;
  }
  
  /** Returns the thread-view-state. */
  protected ViewState getThreadSource()
  {
    // The view state lives on the owner's context, so views sharing that context share thread,
    // scope and status selections.
    return owner.getContext().getViewState();
  }  
  
  /**
   * Does nothing; view settings are not applied to this view.
   */
  @Override
  public void applyView(ViewSettings viewSettings)
  {
    
  }

  /**
   * Does nothing; settings changes are ignored here.
   */
  @Override
  public void updateSettings(ViewSettings viewSettings)
  {
  }

  /** {@inheritDoc} */
  @Override
  public ExportContext getViewDescriptor()
  {
    // The view is its own export descriptor.
    return this;
  }  
  
  @Override
  public CallTreeNode createNode(NodeObject nodeModel, MethodTreeModel model)
  {
    CallTreeNode node;
    // TIME and any mode other than SIZE both produce time nodes.
    switch (getDisplayMode())
    {
      case TIME -> node = new TimeCallTreeNode(nodeModel, model);
      case SIZE -> node = new SizeCallTreeNode(nodeModel, model);
      default -> node = new TimeCallTreeNode(nodeModel, model);
    }
    return node;
  }
  
  @Override
  protected TreeCellRenderer createTreeCellRenderer()
  {
    TreeCellRenderer renderer;
    // Only SIZE uses a dedicated renderer; every other mode keeps the inherited one.
    switch (getDisplayMode())
    {
      case TIME -> {
        renderer = super.createTreeCellRenderer();
      }
      case SIZE -> {
        renderer = new SizeTreeCellRenderer(this);
      }
      default -> {
        renderer = super.createTreeCellRenderer();
      }
    }
    return renderer;
  }  

  @Override
  protected NoticeSource getNoticeSource()
  {
    // This view supplies no notice source.
    return null;
  }

  @Override
  public boolean isRecording()
  {
    // Always reports that it is not recording.
    return false;
  }

  @Override
  public SummaryModel getSummaryPanel()
  {
    // The summary comes from the owner's refresher.
    return owner.getRefresher();
  }

  @Override
  public boolean isInteractive()
  {
    return true;
  }
  
  /** {@inheritDoc} */
  @Override
  public QuickInfoPayloadType getQuickInfoPayloadType()
  {
    return QuickInfoPayloadType.QUICK_INFO_PAYLOAD_CALLTREE_NODE;
  }  
    
  /** {@inheritDoc} */
  @Override
  public boolean isTotalsVisible()
  {
    // The totals row is always hidden.
    return false;
  }

  @Override
  protected AbstractCallNodeValue createModel(CallTreeNode node)
  {
    // The options are cast to TreeOptions, and hasSecondaryColumn passes on whether the probe is
    // timed.
    return new NestedCallNodeValue(node, this, (TreeOptions) getProfileSettings().getOptions(), hasSecondaryColumn());
  }

  @Override
  public void dispose()
  {
    // Settings are saved first, then the superclass is torn down, and the updates started in
    // configureComponents are stopped last.
    saveSettings();
    super.dispose();
    stopUpdates();
  }
  
  @Override
  protected void initComponents()
  {
    super.initComponents();
    // The filter model gets the sample count before the view listens to the thread state and
    // before the status selector is enabled.
    getFilterModel().setSampleCount(getSampleCount());
    getThreadSource().addListener(this);
    // The thread-status selector is offered only when hasThreadStatus holds.
    getThreadStatusSelector().setAvailable(hasThreadStatus());
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean hasThreadStatus()
  {
    // Needs a timed probe and a selection that is not aggregated.
    return hasSecondaryColumn() && !getProbeSelection().isAggregated();
  }
  
  @Override
  public PayloadMetric getCurrentState()
  {
    // For an aggregated selection a ProbeValueScope state falls back to the default ALL; otherwise
    // the superclass is asked a second time.
    PayloadMetric n = super.getCurrentState();
    if (getProbeSelection().isAggregated() && n instanceof ProbeValueScope)
    {
      return getDefaultState();
    }
    return super.getCurrentState();
  }  
  
  
  @Override
  protected void configureComponents()
  {
    super.configureComponents();
    // Updates start only after the components are configured.
    startUpdates();
  }


  @Override
  public TreeCellRenderer getCellRenderer()
  {
    // Returns a new NestedCellRenderer on each call, separate from the renderer chosen in
    // createTreeCellRenderer.
    return new NestedCellRenderer(this);
  }
  
  @Override
  protected boolean isAutoExpand()
  {
    // Nodes are not expanded automatically.
    return false;
  }
  
  @Override
  protected ViewHeader createHeader()
  {
    // The header is the owner's context, which createNestedModel also passes to the analysis.
    return owner.getContext();
  }
  
  @Override
  protected void registerListeners()
  {
    super.registerListeners();
    // The view also listens to its filter model.
    getFilterModel().addListener(this);
  }

  /**
   * Builds a new filter model on each call, cast to FrontendSession; createBottomPanel relies on
   * this.
   */
  protected NestedViewTableModel getClassFilterName()
  {
    return new NestedViewTableModel((FrontendSession) getFrontendSession(), false, false);
  }
  
  public NestedViewTableModel getFilterModel()
  {
    // Casts the superclass's filter state, so that state must be a NestedViewTableModel.
    return (NestedViewTableModel) super.getFilterState();
  }
  
  @Override
  protected Refreshable getRefreshable()
  {
    // A new refreshable is built from the container for the owner's context on each call.
    return owner.getContainer().createRefreshable(owner.getContext());
  }
 
  @Override
  public boolean isFlat()
  {
    return false;
  }
  
  /**
   * Returns the sample count.
   * This can be overridden in subclasses in order to deliver a different number.
   * 
   * @return the number of samples
   */
  protected int getSampleCount()
  {
    // The default count comes from the probe configuration.
    return getSession().getSampleCount();
  }
  
  /** Returns the probe configuration. */
  public SessionProbeConfig getSession()
  {
    // The probe configuration is the owner's container.
    return owner.getContainer();
  }
  
  /** {@inheritDoc} */
  @Override
  public ProbeValueScope getDefaultState()
  {
    // The default scope is ALL; both getCurrentState and createNestedModel fall back to it.
    return ProbeValueScope.ALL;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean isSelectable()
  {
    // Selection is supported only when the probe configuration supports it.
    return getSession().supportsSelection();
  }
  
  /** {@inheritDoc} */
  @Override
  public List<? extends PayloadMetric> getAdditionalMetrics()
  {
    // Reads the probe handle without the null check that the neighbouring methods make.
    return getSession().getProbeHandle().getAdditionalPayloadMetrics();
  } 

  /** {@inheritDoc} */
  @Override
  public boolean isUntimedProbe()
  {
    // With no probe handle the probe is treated as timed.
    ProbeHandle h = getSession().getProbeHandle();
    if (h != null)
    {
      return h.isUntimed();
    }
    return false;
  }  
  
  /**
   * Returns the view name.
   * 
   * @return the id
   */
  @Override
  protected String getViewName()
  {
    // The same name that AbstractDataView returns.
    return "nestedView";
  }  
  
  @Override
  public CallTreeAnalysis createModelForBackground(AnalysisContext context, List baseFrames,
      AnalysisScope scope)
  {
    // Passes the raw list on to createNestedModel unchanged.
    return createNestedModel(context, baseFrames, scope);
  }
  
  /** Creates the analysis for this view. */
  public NestedCallTreeAnalysis createNestedModel(AnalysisContext context, List<StackFrame> baseFrames, AnalysisScope threadScope)
  {
    // Takes a snapshot of the current state for the analysis: selected thread, scope (defaulting
    // to ALL), thread status, header, probe selection, probe criteria, class filter and view
    // options, plus the owner's range selection. The null, 0L and false arguments are fixed
    // values.
    ViewState threadState = getThreadSource();
    TableModelSource classFilterName = getFilterModel();  
    return new NestedCallTreeAnalysis(context, threadScope, owner.getContainer(), baseFrames, getColumnSpecs(),
      threadState.getThreadSelector().getSelectedThread(), 
      (ProbeValueScope) threadState.getScopeSelector(getDefaultState()).getSelectedItem(), threadState.getThreadStatus(),
      createHeader(), getProbeSelection().getSelection(), this, createProbeCriteria(), 
      classFilterName.getClassFilter(), classFilterName.getViewOptions(), null, 0L, owner.getContext().getRangeSelection(), false);
  }  

  protected ProbeCriteria createProbeCriteria()
  {
    TableModelSource filterModel = getFilterModel();
    ViewOptions options = filterModel.getViewOptions();
    var viewMode = options.getViewMode();
    // The PAYLOAD view mode filters by payload; CLASSES builds a TreeSortOrder from the class
    // filter and options.
    return switch (viewMode)
    {
      case PAYLOAD -> createPayloadCriteria();
      case CLASSES -> new TreeSortOrder(filterModel.getClassFilter(), options);
    };
  }  
  /**
   * Creates the payload criteria.
   * @return  the payload criteria to use
   */
  private PayloadCriteria createPayloadCriteria()
  {
    // The payload criteria are built from the current filter model.
    return CriteriaFactory.createPayloadCriteria(getFilterModel());
  }  
  
  /** {@inheritDoc} */
  @Override
  public boolean hasSecondaryColumn()
  {
    // Only timed probes get the secondary column; with no handle there is none.
    ProbeHandle h = getSession().getProbeHandle();
    if (h != null)
    {
      return !h.isUntimed();
    }
    return false;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean isPartiallyTimed()
  {
    // With no handle the probe is not partially timed.
    ProbeHandle h = getSession().getProbeHandle();
    if (h != null)
    {
      return h.isPartiallyTimed();
    }  
    return false;
  }
  
  @Override
  public void addExtraColumns(List<ColumnSpec> columns)
  {
    // The context's columns are added before the superclass adds its own.
    owner.getContext().addColumns(columns);
    super.addExtraColumns(columns);
  }  
  
  @Override
  protected Icon getIcon(String resourceName, NodePayload payload)
  {
    // Icons are looked up by resource name in the probe configuration; the payload is ignored.
    return getSession().getIcon(resourceName);
  }  
  
  /** {@inheritDoc} */
  @Override
  public String describe(Probe probe)
  {
    // The same text for every probe: the view's display name.
    return getDisplayName();
  }
  
  @Override
  public String getDisplayName()
  {
    // Display name from the probe configuration, called with false.
    return getSession().getDisplayName(false);
  }
  
  @Override
  public String getEmptyMessage(boolean hasFilter)
  {
    // An active filter gets the call tree's shared empty message; otherwise the superclass text is
    // used.
    if (hasFilter)
    {
      return CallTreeNode.EMPTY_MESSAGE;
    }
    else
    {
      return super.getEmptyMessage(false);
    }
  } 
  
  /** {@inheritDoc} */
  @Override
  public TableModelSource getFilterState()
  {
    // Returns the filter model read back through the superclass.
    return getFilterModel();
  }  
  
  @Override
  protected TableModelSource createBottomPanel()
  {
    // The bottom panel is a new NestedViewTableModel.
    return getClassFilterName();
  }
}
