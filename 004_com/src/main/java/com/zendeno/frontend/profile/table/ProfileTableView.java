/*
 * Abstract table view for profile rows. Subclasses supply the aggregation level and row list; the
 * constructor loads that list into the ProfileTableModel. Selection queries are answered by the
 * row under the table selection. A details action and a secondary action are placed on the
 * toolbar, in the popup menu and on double click, and are disabled at package level. A summary bar
 * below the table is fed CLI arguments, saved settings and stop requests. The actions come from
 * createActions and the bar from initCustomContent, and later hooks read those fields.
 */
package com.zendeno.frontend.profile.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.backend.model.ComparisonConfig;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.aggregation.AggregationLevel;
import com.zendeno.frontend.display.base.Callback;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ParentView;
import com.zendeno.frontend.display.base.SummaryBar;
import com.zendeno.frontend.display.base.table.ContentViewBase;
import com.zendeno.frontend.display.base.table.PopupMenuBase;
import com.zendeno.frontend.display.base.table.SelectedItem;
import com.zendeno.frontend.tree.actions.ShowBytecodeAction;
import com.zendeno.frontend.tree.actions.ShowSourceAction;
import com.zendeno.frontend.profile.CompareIcons;
import com.zendeno.frontend.profile.views.ParameterEditor;
import com.zendeno.frontend.profile.views.common.ProfileSummaryBar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class ProfileTableView extends ContentViewBase<CompareIcons, ProfileTableModel>
  implements Callback, SelectedItem {
  private ParameterEditor parentView;
  private ShowSourceAction detailsAction;
  private ShowBytecodeAction secondaryAction;
  private SummaryBar<?> summaryBar;

  /**
   * getRowData is called during construction, after initialize but before any subclass field
   * initializer or constructor body runs, so implementations cannot rely on subclass fields.
   */
  protected ProfileTableView(ParameterEditor parentView) {
    super(parentView.getContext());
    this.parentView = parentView;
    initialize();
    reloadRows();
  }

  protected ParameterEditor getParentView() {
    return parentView;
  }

  @Override
  protected String getViewName() {
    return "contentView";
  }

  protected abstract AggregationLevel getViewMode();

  protected abstract ArrayList<?> getRowData();

  public ShowSourceAction getDetailsAction() {
    return detailsAction;
  }

  public ShowBytecodeAction getSecondaryAction() {
    return secondaryAction;
  }

  /**
   * Returning null disables the reload in onSelectedObjectChanged; a subclass returning a config
   * gets its rows rebuilt whenever an update event's source equals that config's id.
   */
  @Override
  public ComparisonConfig getRefreshTarget() {
    return null;
  }

  @Override
  public void onUpdate() {
    getModel().refresh();
  }

  @Override
  public void onSelectedObjectChanged(UpdateEvent event) {
    super.onSelectedObjectChanged(event);
    ComparisonConfig target = getRefreshTarget();
    if (target != null && event.getSource().equals(target.getId())) {
      // Reload order: drop existing rows, fetch fresh ones through getRowData, then notify
      // onRowsReloaded.
      getModel().clearRows();
      reloadRows();
      onRowsReloaded();
    }
  }

  @Override
  public void onDispose() {
    // The model is released before the superclass disposes the rest of the view.
    getModel().release();
    super.onDispose();
  }

  @Override
  public SessionConfig getSelectedUnit() {
    SelectedItem selectedItem = getSelectedItem();
    if (selectedItem == null) {
      return null;
    } else {
      return selectedItem.getSelectedUnit();
    }
  }

  @Override
  public String getSelectedName() {
    SelectedItem selectedItem = getSelectedItem();
    if (selectedItem == null) {
      return null;
    } else {
      return selectedItem.getSelectedName();
    }
  }

  @Override
  public String getSelectedKey() {
    SelectedItem selectedItem = getSelectedItem();
    if (selectedItem == null) {
      return null;
    } else {
      return selectedItem.getSelectedKey();
    }
  }

  @Override
  public String getSelectedDescription() {
    SelectedItem selectedItem = getSelectedItem();
    if (selectedItem == null) {
      return null;
    } else {
      return selectedItem.getSelectedDescription();
    }
  }

  /**
   * Returns null when no row is selected (index -1); otherwise the model row at that index, which
   * must implement SelectedItem or the cast throws. The four selection getters above delegate here
   * and so return null without a selection.
   */
  private SelectedItem getSelectedItem() {
    int row = getTable().getSelectedRow();
    if (row == -1) {
      return null;
    }
    return (SelectedItem)getModel().getRow(row);
  }

  @Override
  protected void clearExtras() {
  }

  @Override
  protected void applyColumns(List<ParameterEntry> columns) {
    parentView.applyColumns(columns);
  }

  @Override
  protected String getTitle() {
    return parentView.getTitle();
  }

  @Override
  protected void createActions() {
    super.createActions();
    detailsAction = new ShowSourceAction(getOwner(), this);
    secondaryAction = new ShowBytecodeAction(getOwner(), this);
  }

  @Override
  protected void addToolbarItems(MenuBuilder menu) {
    super.addToolbarItems(menu);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
    menu.addAction(detailsAction, MenuBuilder.DEFAULT_GROUP);
    menu.addAction(secondaryAction, MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
  }

  @Override
  public boolean onDoubleClick(JTable table, MouseEvent e) {
    // Only a click count of exactly two opens details, using a synthetic event with this view as
    // source and id 0; any other count goes to the superclass.
    if (e.getClickCount() == 2) {
      detailsAction.actionPerformed(new ActionEvent(this, 0, null));
      return true;
    }
    return super.onDoubleClick(table, e);
  }

  @Override
  protected void setActionsEnabled(boolean enabled) {
    // At PACKAGE level both actions stay disabled even when enabled is true; for example,
    // enabled=true at PACKAGE level sets both to false, and at any other level sets both to true.
    boolean applicable = getViewMode() != AggregationLevel.PACKAGE;
    detailsAction.setEnabled(enabled && applicable);
    secondaryAction.setEnabled(enabled && applicable);
  }

  @Override
  protected PopupMenuBase createPopupMenu() {
    return new ProfileTableMenu(this);
  }

  @Override
  protected boolean hasRowSelection() {
    return true;
  }

  @Override
  protected void configureTable(JTable table, JScrollPane scrollPane) {
    super.configureTable(table, scrollPane);
    table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
  }

  @Override
  protected void initCustomContent() {
    super.initCustomContent();
    // Creates the summary bar and registers this view as a Callback on the owner;
    // layoutComponents, applyCliArgs, restoreSettings and onStop all use summaryBar and depend on
    // this hook having run.
    summaryBar = createSummaryBar();
    ((CompareIcons)getOwner()).addCallback((Callback)this);
  }

  public SummaryBar<?> getSummaryBar() {
    return summaryBar;
  }

  protected SummaryBar<?> createSummaryBar() {
    return new ProfileSummaryBar((CompareIcons)getOwner());
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // The summary bar sits in the SOUTH slot of the content panel, under the table.
    getContentPanel().add(summaryBar, BorderLayout.SOUTH);
  }

  @Override
  protected void applyCliArgs(List<CliOption> cliArgs) {
    super.applyCliArgs(cliArgs);
    summaryBar.applyCliArgs(cliArgs);
  }

  @Override
  public boolean restoreSettings(Properties props, ConsoleInput console) {
    // Stops at the first failure: if the superclass restore fails, the summary bar is not
    // restored, and either failure returns false.
    if (!super.restoreSettings(props, console)) {
      return false;
    }
    if (!summaryBar.restoreSettings(props)) {
      return false;
    }
    return true;
  }

  private void reloadRows() {
    ((ProfileTableModel)getModel()).setRows(getRowData());
  }

  @Override
  public void onStop() {
    super.onStop();
    // The summary bar is stopped after the superclass has stopped.
    summaryBar.stop();
  }

  @Override
  protected ParentView getRootView() {
    return getParentView();
  }
}
