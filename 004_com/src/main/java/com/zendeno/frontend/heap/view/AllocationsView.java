/*
 * Hosts the heap walker's allocation results in one view. A mode combo switches between a call
 * tree, which is either plain or cumulated, and a hotspots list. Each of these is created lazily
 * and shown as a card in a CardLayout panel. The show methods and restoreState set the toolbar
 * controls with updatingControls raised so their listeners stay quiet, then call switchView, which
 * picks the card from the selected mode and either reloads results or installs a given tree model.
 * Changing the aggregation level or the hotspot aggregation combo clears or marks the views and
 * reloads the current one.
 */
package com.zendeno.frontend.heap.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HintSupport;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.gui.display.DisplayPanel;
import com.welneria.framework.util.ListUtils;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.config.TreeSelection;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.heap.allocation.summary.SummaryData;
import com.zendeno.core.heap.results.CollectionInfo;
import com.zendeno.core.heap.results.ObjectSetDetails;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.FilterBox;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.display.base.viewmode.TreeViewMode;
import com.zendeno.frontend.monitor.settings.Tab;
import com.zendeno.frontend.util.text.selection.SelectionFormatter;
import com.zendeno.frontend.views.HeapWalkerTab;
import com.zendeno.frontend.views.HeapWalkerWindow;
import com.zendeno.frontend.views.allocations.AllocationSummary;
import com.zendeno.frontend.views.allocations.FilterUtils;
import com.zendeno.frontend.allocation.AllocationNode;
import com.zendeno.frontend.allocation.AllocationSelectionPanel;
import com.zendeno.frontend.views.heapwalker.SavedViewState;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.heapwalker.base.NoticeOwner;
import com.zendeno.frontend.views.heapwalker.base.ViewContext;
import com.zendeno.frontend.views.heapwalker.base.notices.NoticeAction;
import com.zendeno.frontend.viewstate.ViewState;
import com.zendeno.frontend.views.heapwalker.view.actions.ViewAction;
import com.zendeno.frontend.views.heapwalker.view.allocations.AllocationMode;
import com.zendeno.frontend.heapwalker.allocations.AllocationTreeView;
import com.zendeno.frontend.views.heapwalker.view.allocations.HotspotsView;
import com.zendeno.frontend.heapwalker.allocations.TreeViewBase;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.TreeModelBase;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationsView extends ViewContext
{
  public static final String ALLOCATIONS_ID = "allocations";
  public static final String ALLOCATION_MODES_ID = "allocationModes";
  /**
   * Switches cardPanel between the lazily created views, each added under the key returned by its
   * getKey.
   */
  private CardLayout cardLayout;
  private JComboBox<AllocationMode> modeCombo;
  private FilterBox filterBox;
  private JComboBox<String> aggregationCombo;
  private JPanel cardPanel;
  /**
   * Created on the first get; the whenCreated hook registered in createComponents initialises the
   * view and adds it to cardPanel at that moment.
   */
  private Lazy<AllocationTreeView> treeView;
  private Lazy<HotspotsView> hotspotsView;
  /**
   * Holds both lazy views, tree view first and hotspots view second, so forEachView can reach them
   * together.
   */
  private List<Lazy<? extends TreeViewBase>> views;
  private AllocationSummary summaryPanel;
  private JLabel descriptionLabel;
  /**
   * View whose card is showing; set to the tree view in createComponents and replaced only in
   * switchView, and many methods dereference it without a null check.
   */
  private TreeViewBase currentView;
  private ShowDetailsAction refreshAction;
  /**
   * Nodes the view was opened for; null when nothing is selected, in which case the refresh action
   * returns at once.
   */
  private AllocationNode[] selection;
  // suppresses the combo box listeners while the controls are set programmatically
  private boolean updatingControls;
  /**
   * Taken from the last non-null CollectionInfo; setFilters applies filters to it only once it has
   * been set.
   */
  private TreeSelection treeSelection;

  /**
   * Returns the active view of the window's view manager, cast to HeapWalkerTab and marked active,
   * as the descriptor.
   */
  public static ViewDescriptor<MainWindow> createDescriptor(HeapWalkerWindow window)
  {
    HeapWalkerTab tab = (HeapWalkerTab) window.getViewManager().getActiveView();
    tab.setActive(true);
    return tab;
  }
  
  public AllocationsView(NoticeOwner owner)
  {
    super(owner, true);
  }
  
  @Override
  public void setActive(boolean active)
  {
    super.setActive(active);
    modeCombo.setEnabled(active);
    filterBox.setEnabled(active);
    aggregationCombo.setEnabled(active);
    if (currentView!=null)
    {
      currentView.setEnabledState(active);
    }
  }

  public AllocationNode[] getSelection()
  {
    return selection;
  }
  
  /**
   * A single node whose record kind is 1, or a window selection of at most one, gets the single
   * notice, while larger selections get the multiple notice. With no window selection, or a null
   * or empty array, the notice is cleared. For example, two nodes with a window selection of size
   * 5 give the multiple notice.
   */
  public void setSelection(AllocationNode[] selection)
  {
    this.selection = selection;
    
    boolean hasSelection = false;
    if (getOwner().getWindow().getCurrentSelection()!=null && 
        selection!=null && 
        selection.length>0)
    {
      if ((selection.length==1 && 
           selection[0].getRecord()!=null && 
           selection[0].getRecord().getRecordKind()==1) || 
           (getOwner().getWindow().getCurrentSelection().getSize()<=1))
      {
        setNotice(getOwner().getSingleNotice());
      }
      else
      {
        setNotice(getOwner().getMultipleNotice());
      }
      hasSelection = true;
    }
    else
    {
      setNotice((NoticeAction)null);
    }
    setHasSelection(hasSelection);
  }

  /**
   * Index 1 of the aggregation combo is the entry for adding filtered classes to the calling
   * frame; index 0 shows them separately.
   */
  public boolean isFilteredClassesAddedToCallers()
  {
    return aggregationCombo.getSelectedIndex()==1;
  }

  public AggregationLevel getObjectSet()
  {
    return filterBox.getAggregationLevel();
  }
  
  /**
   * Sets the filter box with updatingControls raised so the shared refresh listener does not
   * reload the results.
   */
  public void setObjectSet(AggregationLevel objectSet)
  {
    updatingControls = true;
    filterBox.setSelectedItem(objectSet);
    updatingControls = false;
  }

  public void refresh()
  {
    refreshCurrentView();
  }

  /**
   * Puts the tree view into cumulated allocation mode before showView switches to it; showTree
   * does the same with the mode off.
   */
  public void showCumulatedTree(AllocationNode node, 
                                AggregationLevel objectSet,
                                MergeConfig mergeConfig)
  {
    treeView.get().setAllocationMode(true);
    showView(node, AllocationMode.CUMULATED_TREE, objectSet, mergeConfig, treeView.get());
  }

  public void showTree(AllocationNode node, 
                       AggregationLevel objectSet,
                       MergeConfig mergeConfig)
  {
    treeView.get().setAllocationMode(false);
    showView(node, AllocationMode.TREE, objectSet, mergeConfig, treeView.get());
  }

  /**
   * The aggregation combo is set without firing the refresh listener, because showView then
   * switches to the hotspots view with its own model.
   */
  public void showHotspots(AllocationNode node, 
                           AggregationLevel objectSet,
                           MergeConfig mergeConfig,
                           boolean addFilteredClassesToCaller)
  {
    updatingControls = true;
    aggregationCombo.setSelectedIndex(addFilteredClassesToCaller ? 1 : 0);
    updatingControls = false;
    showView(node, AllocationMode.HOTSPOTS, objectSet, mergeConfig, hotspotsView.get());
  }
  
  @Override
  public synchronized void refreshResults()
  {
    currentView.refreshTree(false);
  }

  @Override
  public void setFilters(List<ParameterEntry> filters)
  {
    super.setFilters(filters);
    if (treeSelection!=null)
    {
      FilterUtils.applyFilters(treeSelection, filters);
    }
  }
  
  /**
   * A non-null collection feeds the tree view and replaces treeSelection, whose nodes are
   * formatted into the footer's description label; null only clears the tree view and leaves
   * treeSelection and the label as they were.
   */
  public synchronized void setCollectionInfo(CollectionInfo collection)
  {
    if (collection!=null)
    {
      treeView.get().setCollection(collection.getCollection(), collection.getCount());
      StringBuilder buffy = new StringBuilder();
      treeSelection = collection.getSelection();
      SelectionFormatter.appendSelection(buffy, treeSelection.getNodes());
      descriptionLabel.setText(buffy.toString());
    }
    else
    {
      treeView.get().setCallTree((CallTreeNode2)null);
    }
    
  }
  
  /**
   * Before the call tree goes to the hotspots view, each top-level child stamped with the session
   * clock's current timestamp is reset; deeper nodes are not visited. Null details clear the
   * hotspots view.
   */
  public synchronized void setObjectSetDetails(ObjectSetDetails details)
  {
    if (details!=null)
    {
      long timestamp = getSession().getClock().getTimestamp();
      CallTreeNode2 callTree = details.getCallTree();
      Iterator children = callTree.getChildren();
      while (children.hasNext())
      {
        CallTreeNode2 child = (CallTreeNode2) children.next();
        if (child.getTimestamp()==timestamp)
        {
          child.reset();
        }
      }
      hotspotsView.get().setData(callTree, details.getCount());
    }
    else
    {
      hotspotsView.get().setCallTree((CallTreeNode2)null);
    }
  }
  
  @Override
  public SavedViewState createState()
  {
    return new ViewState();
  }

  @Override
  public void saveState(SavedViewState state)
  {
    super.saveState(state);
    
    ViewState viewState = (ViewState) state;
    NodeEntry entry = currentView.getTreeHolder().getEntry();
    viewState.setSelection(entry.getModel());
    viewState.setSelectionPaths(entry.getTree().getSelectionPaths());
    viewState.setOffset(modeCombo.getSelectedIndex());
    viewState.setLimit(filterBox.getSelectedIndex());
    viewState.setTotal(aggregationCombo.getSelectedIndex());
    viewState.setViewMode(currentView.getViewMode());
    
    viewState.getCounters().copyFrom(getWindow().getMergeConfigs());
    
    // Zoom and viewport are kept only in the tree map view mode, since they come from the tree
    // model's tree map state.
    if (currentView.getViewMode()==TreeViewMode.TREE_MAP)
    {
      TreeModelBase treeModel = currentView.getTreeModel();
      viewState.setTreeMapZoom(treeModel.getTreeMapZoom());
      viewState.setTreeMapViewport(treeModel.getTreeMapViewport());
    }
  }
  
  

  @Override
  public void restoreState(SavedViewState state)
  {
    super.restoreState(state);
    
    if (state!=null)
    {
      ViewState viewState = (ViewState) state;
      updatingControls = true;
      modeCombo.setSelectedIndex(viewState.getOffset());
      filterBox.setSelectedIndex(viewState.getLimit());
      aggregationCombo.setSelectedIndex(viewState.getTotal());
      getWindow().getMergeConfigs().applyCounters(viewState.getCounters());
      updatingControls = false;
      switchView(viewState.getSelection());
      viewState.bindTree(
          currentView.getTreeHolder().getEntry().getTree(), 
          ()->currentView.valueChanged(null));
      viewState.setTreeModel(currentView.getTreeModel());
    }
    switchView((ThreadTreeModel)null);
  }

  @Override
  public void onVisibilityChanged(boolean visible)
  {
    super.onVisibilityChanged(visible);
    forEachView(t->t.setCallTree((CallTreeNode2)null));
    selection = null;
    setHasSelection(false);
  }

  @Override
  public void onOpen()
  {
    super.onOpen();
    summaryPanel.reset();
    summaryPanel.setWindow((MainWindow)getOwner().getWindow().getMainWindow());
  }

  @Override
  public void activateTab()
  {
    getOwner().getWindow().getTabSelector().selectTab(Tab.ALLOCATIONS);
  }

  @Override
  public void handleEvent(UpdateEvent event)
  {
    super.handleEvent(event);
    forEachView(t->handleEvent(event));
  }
  
  @Override
  protected NoticeAction getNotice()
  {
    return getOwner().getPrimaryNotice();
  }
  
  @Override
  protected Action getRefreshAction()
  {
    return refreshAction;
  }
  
  @Override
  protected JPanel getPanel()
  {
    return cardPanel;
  }
  
  @Override
  protected void buildLayout()
  {
    super.buildLayout();
    JPanel panel = getContentPanel();
    panel.add(summaryPanel, BorderLayout.NORTH);
    panel.add(createFooter(), BorderLayout.SOUTH);
  }
  
  /**
   * The footer holds the recorded-allocations label and the description label, which carries a
   * hint about the sampling rate. descriptionLabel is created in createComponents, so that method
   * has to run before this one.
   */
  private JPanel createFooter()
  {
    JPanel panel = new JPanel(new MigLayout(
        GuiUtils.insetConstraint(GuiUtils.InsetSide.BOTTOM),
        "[][grow]"));
    panel.setOpaque(false);
    panel.add(new JLabel(AllocationSelectionPanel.RECORDED_ALLOCATIONS_LABEL));
    HintSupport.addHint(
        descriptionLabel, 
        panel, 
        FrontendMessages.getHtml(
            "allocation.parameters.description",
            "The allocation sampling rate is reported from the time when the heap snapshot was saved."));
    return panel;
  }
  
  @Override
  protected void createActions()
  {
    super.createActions();
    refreshAction = new ShowDetailsAction(this);
  }
  
  @Override
  protected void createComponents()
  {
    super.createComponents();
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    cardPanel.setBackground(SwingLafUtils.getPanelBackground());
    HeapWalkerWindow window = getWindow();
    filterBox = GuiUtils.styleTextField(new FilterBox(true));
    aggregationCombo = new JComboBox<>(
        new String[]
            {
                FrontendMessages.getMessage("show.filtered.classes.separately.label"),
                FrontendMessages.getMessage("add.filtered.classes.to.calling.label")
            });
    aggregationCombo.setRenderer(new CellRenderer());
    // Shown only while the hotspots view is current; switchView toggles it on every switch.
    aggregationCombo.setVisible(false);
    views = new ArrayList<>();
    views.add(treeView = new Lazy<>(()->new AllocationTreeView(this, window, true)));
    views.add(hotspotsView = new Lazy<>(()->new HotspotsView(this, window)));
    for (Lazy<? extends TreeViewBase> view : views)
    {
      view.whenCreated(c->
      {
        c.initComponents();
        String key = c.getKey();
        cardPanel.add(c, key);
      });
    }
    modeCombo = GuiUtils.styleTextField(new JComboBox<>(AllocationMode.values()));
    modeCombo.setName(ALLOCATION_MODES_ID);
    modeCombo.setRenderer(new CellRenderer());
    summaryPanel = new AllocationSummary();
    descriptionLabel = new JLabel();
    currentView = treeView.get();
    getFilterPanel().setVisible(false);
 }

  @Override
  protected void addListeners()
  {
    super.addListeners();
    
    modeCombo.addActionListener(e->
    {
      if (!updatingControls)
      {
        switchView(null);
      }
    });
    
    // The view on screen is marked dirty and cleaned up (tree view) or rebuilt and marked dirty
    // (hotspots). The other view loses its call tree, and then the current view reloads. All of
    // this is skipped while updatingControls is set.
    ActionListener refresh = e->
    {
      if (!updatingControls)
      {
        if (currentView instanceof AllocationTreeView)
        {
          treeView.get().setDirty(true);
          treeView.get().cleanUp();
        }
        else
        {
          treeView.get().setCallTree((CallTreeNode2)null);
        }
        if (currentView instanceof HotspotsView)
        {
          hotspotsView.get().rebuild();
          hotspotsView.get().setDirty(true);
        }
        else
        {
          hotspotsView.get().setCallTree((CallTreeNode2)null);
        }
        refreshResults();
      }
    };
    filterBox.addActionListener(refresh);
    // The legend is invalidated only if the tree view already exists, so this listener never
    // creates it, and only while the view is showing.
    filterBox.addActionListener(e->
    {
      if (isShowing())
      {
        treeView.ifCreated(c->c.invalidateLegend());
      }
    });
    
    aggregationCombo.addActionListener(refresh);
  }
  
  public AllocationMode getSelectedMode()
  {
    return (AllocationMode) modeCombo.getSelectedItem();
  }
  
  public void setSelectedMode(AllocationMode mode)
  {
    modeCombo.setSelectedItem(mode);
  }
  
  /**
   * TREE and CUMULATED_TREE share the tree view with allocation mode off and on; HOTSPOTS uses the
   * hotspots view. A null model reloads results, while a given model is installed and the view
   * marked clean. The card is shown after the view has its data, and the aggregation combo is
   * visible only for hotspots.
   */
  private synchronized void switchView(ThreadTreeModel model)
  {
    AllocationMode mode = getSelectedMode();
    switch (mode)
    {
      case TREE:
        treeView.get().setAllocationMode(false);
        currentView = treeView.get();
        break;
      case CUMULATED_TREE:
        treeView.get().setAllocationMode(true);
        currentView = treeView.get();
        break;
      case HOTSPOTS:
        currentView = hotspotsView.get();
        break;
    }
    refreshDisplay();
    TreeEditSupport.cancelEditing();
    aggregationCombo.setVisible(currentView instanceof HotspotsView);
    if (model==null)
    {
      refreshResults();
    }
    else
    {
      currentView.getTreeHolder().getEntry().setModel(model);
      currentView.setDirty(false);
    }
    cardLayout.show(cardPanel, currentView.getKey());
    refreshActions();
  }
  
  @Override
  protected DisplayPanel getSummaryPanel()
  {
    return currentView.getSummaryComponent();
  }
  
  @Override
  protected DisplayPanel getDetailsPanel()
  {
    return currentView.getDetailsComponent();
  }
  
  @Override
  public ExportView getCurrentView()
  {
    return currentView;
  }

  @Override
  protected void fillToolbar(Box toolbar)
  {
    if (currentView!=null)
    {
      toolbar.add(modeCombo);
      toolbar.add(toolbarSpacers.newSpacer());
      toolbar.add(new JLabel(
          FrontendMessages.getMessage("view.type.of.aggregation.label")));
      toolbar.add(toolbarSpacers.newSpacer());
      toolbar.add(filterBox);
      toolbar.add(aggregationCombo);
      currentView.fillToolbar(toolbar);
      super.fillToolbar(toolbar);
    }
  }
  
  /**
   * Order matters: the merge config is set first, then the controls quietly, then switchView with
   * a fresh ThreadTreeModel wrapping the target view. Only after that does the selection become
   * just the given node, followed by the notice and state update.
   */
  private void showView(AllocationNode node, 
                        AllocationMode mode,
                        AggregationLevel objectSet,
                        MergeConfig config,
                        TreeViewBase view)
  {
    getWindow().getMergeConfigs().setMergeConfig(config);
    
    updatingControls = true;
    modeCombo.setSelectedItem(mode);
    filterBox.setSelectedItem(objectSet);
    updatingControls = false;
    
    switchView(new ThreadTreeModel(view));
    selection = new AllocationNode[] { node };
    setNotice(getNotice());
    updateState();
  }

  @Override
  public void release()
  {
    currentView.dispose();
  }

  /**
   * Clears every view reached through forEachView, whichever one is current.
   */
  public void resetTree()
  {
    forEachView(TreeViewBase::clear);
  }
  
  private void forEachView(Consumer<TreeViewBase> op)
  {
    ListUtils.forEachItem(views, op);
  }

  /**
   * Refresh action: it does nothing without a selection; otherwise it runs the base action and
   * binds a summary and content model built by the current view.
   */
  private class ShowDetailsAction extends ViewAction
  {
    public ShowDetailsAction(AllocationsView view)
    {
      super(view);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (selection==null)
      {
        return;
      }
      super.actionPerformed(e);
      SelectionStep step = currentView.createContentModel();
      SummaryData summary = currentView.createSummary();
      bindSummary(summary, step);
    }
  }
}
