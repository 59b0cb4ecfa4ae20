/*
 * Table panel for an AllocationView. It takes its rows from the owner's buildRows and its columns
 * from AllocationColumns2. Display options come from the objects comparison settings held by the
 * ConfigManager singleton. initializeModel creates the call-tree and hotspot comparison actions,
 * which the toolbar, the context menu and selection handling all use, so they stay null until it
 * has run. Selecting a row enables both actions, except for some package rows at package
 * aggregation.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.ObjectsComparisonSettings;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.actions.AllocationCallTreeComparisonAction;
import com.zendeno.frontend.comparison.actions.AllocationHotSpotComparisonAction;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.views.model.table.ResultsColumns;
import com.zendeno.frontend.results.table.ResultsTableView;
import com.zendeno.frontend.comparison.settings.ObjectsComparisonSettingsPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.view.panel.table.ContextMenu;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import java.util.List;

/**
 * The view for allocation comparisons
 */
public class AllocationTableView extends ResultsTableView
{
  private AllocationCallTreeComparisonAction callTreeAction;
  private AllocationHotSpotComparisonAction hotSpotAction;

  public AllocationTableView(AllocationView owner){
    super(owner);
  }

  @Override
  public ViewPanel.ViewDataSource<ObjectsComparisonSettingsPanel> getFactory(){
    return () -> new ObjectsComparisonSettingsPanel((ComparisonFrame) getOwner());
  }

  public AllocationView getSelectedItem(){
    return (AllocationView) super.getModel();
  }

  /**
   * Returns the call-tree comparison action, which is null before initializeModel.
   */
  public AllocationCallTreeComparisonAction updateRows(){
    return callTreeAction;
  }

  /**
   * Returns the hotspot comparison action, which is null before initializeModel.
   */
  public AllocationHotSpotComparisonAction getSecondaryGroup(){
    return hotSpotAction;
  }

  /**
   * Fetched from global configuration on every call rather than held by the view, so a change in
   * the settings shows up on the next read.
   */
  public ObjectsComparisonSettings getDisplayOptions(){
    return ConfigManager.getInstance().getAgentSettings().getObjectsComparisonSettings();
  }

  protected ResultsColumns createColumnModel(){
    return new AllocationColumns2(this);
  }

  @Override
  protected AggregationLevel getViewType(){
    return getSelectedItem().getAggregation();
  }

  @Override
  protected void initializeModel(){
    super.initializeModel();

    callTreeAction=new AllocationCallTreeComparisonAction(this);
    hotSpotAction=new AllocationHotSpotComparisonAction(this);
  }

  @Override
  public boolean hasTotalLineTable(){
    return true;
  }

  @Override
  protected void addToolbar(MenuBuilder b){
    super.addToolbar(b);

    b.addAction(callTreeAction, MenuBuilder.PRIORITY_LOW);
    b.addAction(hotSpotAction, MenuBuilder.PRIORITY_LOW);
    b.addSpacer(MenuBuilder.PRIORITY_LOW);
  }

  @Override
  protected ContextMenu createContextMenu(){
    return new AllocationTableLayout(this);
  }

  /**
   * Returns null when nothing is selected (row index -1). Otherwise the table model's row at that
   * index is cast to AllocationRow.
   */
  public AllocationRow getSelectedRow3(){
    int row=getTable().getSelectedRow();
    if(row==-1){
      return null;
    }
    return (AllocationRow) getTableModel().getRow(row);
  }

  @Override
  protected void setHasSelection(boolean selected){
    super.setHasSelection(selected);

    // in package aggregation, some package rows cannot be compared
    if(selected && (AggregationLevel) ((ComparisonEntry) getSelectedItem().getData().getSettingsMap().get("aggregation"))
            .getEntryValue()==AggregationLevel.PACKAGE){
      // Selection is recomputed for package rows. Selecting the default package or a synthetic
      // package leaves both comparison actions disabled, even though the table has a selection.
      String name=getSelectedRow3().getName();
      selected=!ClassData.isDefaultPackage(name) && !ClassData.isSyntheticPackage(name);
    }

    // Both comparison actions are always enabled or disabled together.
    callTreeAction.setEnabled(selected);
    hotSpotAction.setEnabled(selected);
  }

  @Override
  protected List<? extends DiffView> getRows(){
    // Passes itself to the owner so buildRows can read the show-common-only option from this
    // view's display options.
    return getSelectedItem().buildRows(this);
  }

  @Override
  public ViewSettings getCurrentItem(){
    return getDisplayOptions();
  }

  @Override
  public AbstractComparisonView getModel(){
    return getSelectedItem();
  }

  @Override
  protected SortableTableModel2 createModel(){
    return createColumnModel();
  }

  @Override
  public ViewPanel getView(){
    return getSelectedItem();
  }
}
