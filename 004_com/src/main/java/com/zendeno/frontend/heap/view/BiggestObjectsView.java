/*
 * Shows the biggest objects of the current heap selection in a BiggestObjectsPanel, with toolbar
 * controls for view mode and grouping options. Each combination of mode and grouping forms a
 * BiggestObjectsParameters key. refreshResults compares that key and the selection's object count
 * with what was last shown, and it goes to the window's result cache only when either differs.
 * showResult builds a model from a cache entry once, stores it back in the entry and records the
 * object count for the key. The restoring flag keeps the mode box listener from reloading while
 * state is restored or reset.
 */
package com.zendeno.frontend.heap.view;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.display.DisplayPanel;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.viewmode.TreeViewMode;
import com.zendeno.frontend.display.base.viewmode.ViewModeBox;
import com.zendeno.frontend.monitor.settings.Tab;
import com.zendeno.frontend.views.heapwalker.ResultCache.Entry;
import com.zendeno.frontend.views.heapwalker.SavedViewState;
import com.zendeno.frontend.views.heapwalker.base.NoticeOwner;
import com.zendeno.frontend.views.heapwalker.base.ViewContext;
import com.zendeno.frontend.views.heapwalker.base.notices.NoticeAction;
import com.zendeno.frontend.views.heapwalker.view.biggestobjects.grouping.BiggestObjectsModel;
import com.zendeno.frontend.views.heapwalker.view.biggestobjects.grouping.BiggestObjectsPanel;
import com.zendeno.frontend.biggestobjects.grouping.BiggestObjectsParameters;
import com.zendeno.frontend.biggestobjects.grouping.DominatorNode;
import com.zendeno.frontend.biggestobjects.grouping.GroupingOptions;
import com.zendeno.frontend.biggestobjects.grouping.GroupingOptionsPanel;
import com.zendeno.frontend.views.heapwalker.view.biggestobjects.state.TreeViewState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class BiggestObjectsView extends ViewContext
{
  public static final String BIGGEST_OBJECTS_ID = "biggestObjects";
  
  private BiggestObjectsPanel panel;
  private ViewModeBox filterBox;
  // object count of the current selection at the time the results for a parameter set were shown
  private Map<BiggestObjectsParameters, Integer> countsByKey = new HashMap<>();
  /**
   * Key of the results last looked up in the cache; null until the first lookup in refreshResults.
   */
  private BiggestObjectsParameters currentKey;
  /**
   * Raised while the controls are set from saved state or reset, so the mode box listener applies
   * the filter without calling refreshResults.
   */
  private boolean restoring;
  private JButton toolbarButton;
  private GroupingOptionsPanel countSelector;

  public BiggestObjectsView(NoticeOwner owner)
  {
    super(owner, true);
  }
  
  @Override
  protected NoticeAction getNotice()
  {
    return getOwner().getSecondaryNotice();
  }
  
  @Override
  protected JPanel getPanel()
  {
    return panel;
  }
  
  @Override
  protected Action getRefreshAction()
  {
    return panel.getActions().getRefreshAction();
  }
  
  @Override
  protected DisplayPanel getSummaryPanel()
  {
    return panel.getSummaryComponent();
  }
  
  @Override
  protected DisplayPanel getDetailsPanel()
  {
    return panel.getDetailsComponent();
  }
  
  @Override
  public ExportView getCurrentView()
  {
    return panel;
  }

  @Override
  protected JPopupMenu getPopupMenu()
  {
    return panel.getPopupMenu();
  }

  @Override
  public void setActive(boolean active)
  {
    super.setActive(active);
    panel.onVisibilityChanged(active);
  }

  public ViewModeBox getFilterBox()
  {
    return filterBox;
  }

  @Override
  protected void fillToolbar(Box toolbar)
  {
    toolbar.add(countSelector);
    toolbar.add(filterBox);
    super.fillToolbar(toolbar);
    toolbar.add(panel.getSortControl());
    toolbar.add(panel.getExportControl());
    toolbar.add(panel.getSearchAction().createButton(false));
    toolbar.add(toolbarButton);
  }
  
  @Override
  protected void createComponents()
  {
    countSelector = new GroupingOptionsPanel();
    this.filterBox = GuiUtils.styleTextField(new ViewModeBox());
    this.panel = new BiggestObjectsPanel(this);
    this.toolbarButton = panel.getProbeAction().createButton(false);
    super.createComponents();
    getHeaderLabel().setVisible(false);
  }
  
  @Override
  protected void addListeners()
  {
    super.addListeners();
    // The probe button is shown only in TREE mode; the filter is applied before the button and the
    // reload.
    filterBox.addActionListener(e->
    {
      panel.applyFilter();
      toolbarButton.setVisible(panel.getViewMode()==TreeViewMode.TREE);
      if (!restoring)
      {
        refreshResults();
      }
    });
    // A grouping change gives a new key, so refreshResults looks up the cache before the counts
    // are refreshed.
    countSelector.addActionListener(e->
    {
      refreshResults();
      panel.refreshCounts();
    });
  }
  
  @Override
  public SavedViewState createState()
  {
    return new TreeViewState();
  }
  
  @Override
  public void saveState(SavedViewState state)
  {
    super.saveState(state);
    
    TreeViewState viewState = (TreeViewState) state;
    panel.writeState(viewState);
    viewState.setGrouping(getGroupingOptions());
  }
  
  public GroupingOptions getGroupingOptions()
  {
    return (GroupingOptions) countSelector.getCurrentOptions();
  }
  
  @Override
  public void restoreState(SavedViewState state)
  {
    super.restoreState(state);
    
    if (state!=null)
    {
      restoring = true;
      TreeViewState viewState = (TreeViewState) state;
    
      try
      {
        countSelector.restoreOptions(viewState.getGrouping());
        panel.readState(viewState);
      }
      finally
      {
        restoring = false;
      }
      
      countsByKey.put(currentKey(), getObjectCount());
  
      setActive(true);
    }
    panel.updateView();
    refreshResults();
  }

  private TreeViewMode getCurrentMode()
  {
    return getFilterBox().getSelectedMode();
  }
  
  private BiggestObjectsParameters currentKey()
  {
    return new BiggestObjectsParameters(
        getCurrentMode(),
        getGroupingOptions());
  }
  
  @Override
  public void activateTab()
  {
    getOwner().getWindow().getTabSelector().selectTab(Tab.BIGGEST_OBJECTS);
  }
  
  @Override
  public void handleEvent(UpdateEvent event)
  {
    super.handleEvent(event);
    panel.handleEvent(event);
  }
  
  /**
   * When executed is true, the count for the current key is dropped, so the comparison in
   * refreshResults fails and the cache is consulted again.
   */
  public void invalidateCache(boolean executed)
  {
    if (executed)
    {
      countsByKey.remove(currentKey());
    }
    refreshResults();
  }
  
  @Override
  public void refreshResults()
  {
    BiggestObjectsParameters key = currentKey();
    int cachedCount = countsByKey.getOrDefault(key, -1);

    // results are only fetched again if the parameters or the object count have changed
    if (cachedCount==getObjectCount() && 
        currentKey!=null && 
        currentKey.equals(key))
    {
      if (cachedCount>=0)
      {
        setActive(true);
        panel.refreshView();
      }
    }
    else
    {
      currentKey = key;
      showResult(getOwner().getWindow().getResultCache().lookup(key));
    }
  }
  
  /**
   * A null entry installs an empty model and forgets the key's count. Otherwise the entry's model
   * is built on first use: items are loaded through the result cache, each becomes a DominatorNode
   * under the root, and the largest cached value becomes the model's max size, which is 0 when
   * there are no items.
   */
  public void showResult(Entry entry)
  {
    BiggestObjectsParameters key = currentKey();
    BiggestObjectsModel model;
    if (entry!=null)
    {
      model = entry.model;
      if (model==null)
      {
        entry.model = model = new BiggestObjectsModel(panel);
        model.setSortOrder(getOwner().getWindow().getSettings().getSortOrder());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot(); 
        long max = 0;
        List<HeapItem> items = entry.items;
  
        getOwner().getWindow().getResultCache().loadItems(items);
        
        for (HeapItem item : items)
        {
          max = Math.max(max, item.getCachedValue());
          root.add(new DominatorNode(item, model));
        }
        model.setMaxSize(max);
      }
      countsByKey.put(key, getObjectCount());
      setActive(true);
    }
    else
    {
      model = new BiggestObjectsModel(panel);
      countsByKey.remove(key);
    }
    panel.setModel(model);
  }

  @Override
  public void onVisibilityChanged(boolean visible)
  {
    super.onVisibilityChanged(visible);
    showResult((Entry)null);
    panel.resetModel();
    restoring = true;
    filterBox.setMode(TreeViewMode.TREE);
    restoring = false;
  }

  private int getObjectCount()
  {
    return getOwner().getWindow().getCurrentSelection().getObjectCount();
  }

  @Override
  public void release()
  {
    panel.dispose();
  }
}
