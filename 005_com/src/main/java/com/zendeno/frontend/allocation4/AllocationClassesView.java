/*
 * Swing view that lists the classes allocated at one allocation spot. It places a header panel
 * describing the spot above the class table and a summary/filter panel below it. ShowClassesAction
 * creates the view and later calls setSelection, which clears the filter, loads the rows,
 * refreshes the header and reloads data. The panels and actions are created in the initializeModel
 * and buildComponents hooks, and the layout, listener and menu hooks then read them. A change to
 * the primary measure settings schedules a deferred refresh, but only during a live profiling
 * session.
 */
package com.zendeno.frontend.allocation4;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.snapshot.InstanceCountList;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.config.view.AllocationViewSettings;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.ui.display.grid.BaseTableToolbar;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.d.b.grid.TreeHost;
import com.zendeno.frontend.ui.display.grid.VariableTableModel;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

public class AllocationClassesView extends TreeHost implements Executable, ColumnDataSource {

  // Actions
  private ShowSourceAction allocationAction;
  private ShowBytecodeAction retainedAction;

  // Components
  private AllocationSummaryPanel summaryPanel;
  private AllocationPanel headerPanel;
  /**
   * The action that created this view, handed out through getSourceAction to the header panel's
   * backtrace context.
   */
  private NodeAction sourceAction;

  public AllocationClassesView(AbstractSection section, NodeAction baseAction) {
    super(section);

    sourceAction = baseAction;
    setTitle(Messages2.getMessage("allocation.classes.view.title"));
  }

  @Override
  public SessionConfig2 getDataType() {
    return ((FrontendContext) getFrontendComponent()).getSessionConf();
  }

  /**
   * Resolves the selected class's display name through the frontend's class description lookup,
   * and returns null when no row is selected.
   */
  @Override
  public String getKey() {
    ClassOrArrayKey selectedClass = getSelectedClass();
    if (selectedClass == null) {
      return null;
    } else {
      return selectedClass.getDisplayName(((FrontendContext) getFrontendComponent()).getClassDescLookup());
    }
  }

  public AllocationSummaryPanel getSummaryPanel() {
    return summaryPanel;
  }

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getTooltip() {
    return null;
  }

  @Override
  public boolean hasTotalLineTable() {
    return true;
  }

  public ShowSourceAction getAllocationAction() {
    return allocationAction;
  }

  public ShowBytecodeAction getRetainedAction() {
    return retainedAction;
  }

  @Override
  protected void addMenuActions(MenuBuilder menu) {
    // Both action fields are null until initializeModel has run, so this method relies on the base
    // class calling it after that point.
    super.addMenuActions(menu);

    // Add actions to menu
    menu.addAction(allocationAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addAction(retainedAction, MenuBuilder.PRIORITY_MEDIUM);
    menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
  }

  @Override
  protected VariableTableModel createModel() {
    // Delegates to createTableModel so that a subclass can supply a different
    // AllocationClassTable.
    return createTableModel();
  }

  protected AllocationClassTable createTableModel() {
    return new AllocationClassTable(this);
  }

  protected AllocationClassTable createNullTableModel() {
    return null;
  }

  public PrimaryMeasureViewSettings getSessionInfo() {
    return getEventBus().getPrimaryMeasureSettings();
  }

  public NodeAction getSourceAction() {
    return sourceAction;
  }

  @Override
  public ViewSettings getViewSettings() {
    return getSessionInfo();
  }

  @Override
  protected VariableTableModel createNullModel() {
    return createNullTableModel();
  }

  @Override
  protected BaseTableToolbar createContextMenu() {
    return new AllocationToolbar(this);
  }

  @Override
  protected void initializeModel() {
    super.initializeModel();

    // Both actions take this view as their source, and the toolbar and context menu read them back
    // through the getters.
    allocationAction = new ShowSourceAction(getFrontendComponent(), this);
    retainedAction = new ShowBytecodeAction(getFrontendComponent(), this);
  }

  @Override
  protected void buildComponents() {
    super.buildComponents();

    // The summary panel holds the filter that AllocationClassTable.isFiltered consults for every
    // row.
    summaryPanel = new AllocationSummaryPanel((FrontendContext) getFrontendComponent());
    headerPanel = new AllocationPanel(this);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    JPanel container = getContentPanel();

    // The header goes above the table and the summary goes below it, and these BorderLayout
    // constraints require the content panel to use BorderLayout.
    container.add(headerPanel, BorderLayout.NORTH);
    container.add(summaryPanel, BorderLayout.SOUTH);

    applyBorder();
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();

    JTable table = getTable();
    table.getSelectionModel().addListSelectionListener(e -> {
          // The listener enables both actions together on the first row selection. Nothing here
          // disables them again, so they stay enabled after the selection is cleared.
          if (!allocationAction.isEnabled() && table.getSelectedRow() > -1) {
            allocationAction.setEnabled(true);
            retainedAction.setEnabled(true);
          }
        }
    );

    // This line needs summaryPanel, which exists only after buildComponents has run.
    summaryPanel.bindTo(this);
  }

  private ClassOrArrayKey getSelectedClass() {
    // getSelectedRow returns -1 when no row is selected, and that case yields null. Any other
    // index is looked up in the table model and cast to ClassOrArrayKey.
    int row = getTable().getSelectedRow();
    if (row >= 0) {
      return (ClassOrArrayKey) ((AllocationClassTable) getTableModel()).getRow(row);
    }

    return null;
  }

  public void setSelection(TreeNodeItem allocation, InstanceCountList list) {
    // The filter text is reset before the new rows arrive, so a filter typed for a previous spot
    // does not hide the new classes.
    summaryPanel.setFilterText("");

    AllocationClassTable model = (AllocationClassTable) getTableModel();
    model.setRows(list.getInstances());

    // The selected item must be an AllocationsView. The header shows its session, aggregation
    // level, call path and instance totals.
    headerPanel.update((AllocationsView) allocation, list);

    loadData(getDataSource());
  }

  @Override
  public ViewPanel.ViewDataSource<AllocationViewSettings> createDataSource() {
    return () -> new AllocationViewSettings((FrontendContext) getFrontendComponent());
  }

  @Override
  public synchronized void onDataUpdate(SettingsChangeEvent event) {
    // The base handling runs first. A refresh is then scheduled only when the event names the
    // primary measure settings and the session is live.
    super.onDataUpdate(event);
    PrimaryMeasureViewSettings info = getSessionInfo();
    if (event.getName().equals(info.getIdentifier())) {
      FrontendContext mainFrame = (FrontendContext) getFrontendComponent();
      if (mainFrame.getProfilingSession().isLive()) {
        refreshLater();
      }
    }
  }

  @Override
  public void execute2() {
    AllocationClassTable model = (AllocationClassTable) getTableModel();
    // Clears the table by setting its rows to null.
    model.setRows((List) null);
  }

  @Override
  public void onClose() {
    super.onClose();

    // The summary panel is released after the base close logic has run.
    summaryPanel.release();
  }
}
