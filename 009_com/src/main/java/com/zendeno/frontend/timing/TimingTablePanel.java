/*
 * Swing panel that shows a view controller's timing rows in a table, with a summary panel at the
 * bottom. Subclasses supply the aggregation scope and the row list; rows are pushed into the
 * TimingModel when components are laid out and again when the owner config changes. The
 * SelectionInfo getters forward to the selected row and return null when no row is selected.
 * Drill-down and detail actions are created in createActions, added to the action menu and popup
 * menu, fired by double-click and disabled at package scope.
 */
package com.zendeno.frontend.timing;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.ui.component.ViewListener;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.ui.component.table.SelectionInfo;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.ui.component.table.action.DetailAction;
import com.zendeno.frontend.ui.component.table.action.DrillDownAction;
import com.zendeno.frontend.view.SessionContext;
import com.zendeno.frontend.view.data.ViewController;
import com.zendeno.frontend.view.data.table.SummaryPanel;
import com.zendeno.model.ConfigChangeEvent;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.config.OwnedConfig;
import com.zendeno.model.state.RestoreContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class TimingTablePanel extends BaseTablePanel<SessionContext, TimingRow, TimingModel> implements ViewListener, SelectionInfo {
    private ViewController controller;

    private DrillDownAction drillDownAction;
    private DetailAction detailAction;

    /**
     * Created in initPanel; layoutComponents, collectExportItems, restoreState and release
     * dereference it without null checks.
     */
    private SessionManager<?> summaryPanel;

    protected TimingTablePanel(ViewController controller) {
        super(controller.getSessionContext());
        this.controller = controller;

        // controller is assigned before initialize(), so any hook reached from there that reads
        // it, such as getPanelName or collectActions, sees a non-null value.
        initialize();
    }

    protected ViewController getController() {
        return controller;
    }

    @Override
    protected String getComponentName() {
        return "contentView";
    }

    protected abstract AggregationLevel getScope();

    protected abstract List<? extends TimingRow> getItems();

    public DrillDownAction getDrillDownAction() {
        return drillDownAction;
    }

    public DetailAction getDetailAction() {
        return detailAction;
    }

    // Returns null by default; a returned config reloads the items when it changes.
    @Override
    public OwnedConfig getOwnerConfig() {
        return null;
    }

    @Override
    public void refresh() {
        getTableModel().update();
    }

    @Override
    public void configChanged(ConfigChangeEvent event) {
        super.configChanged(event);

        OwnedConfig ownershipCC = getOwnerConfig();
        // Only an event whose source id matches the owner config reloads: the model is reset, rows
        // are fetched again from getItems and the view is updated. With the default null owner,
        // nothing is reloaded here.
        if (ownershipCC != null && event.getSourceId().equals(ownershipCC.getId())) {
            getTableModel().reset();
            refreshItems();
            updateView();
        }
    }

    @Override
    public void close() {
        getTableModel().dispose();

        super.close();
    }

    @Override
    public SessionConfig getSessionConfig() {
        // Each of the four SelectionInfo getters takes this path: no selected row gives null,
        // otherwise the answer comes from the selected row.
        SelectionInfo selectedValue = getSelectedItem();
        if (selectedValue == null)
            return null;
        else
            return selectedValue.getSessionConfig();
    }

    @Override
    public String getClassName() {
        SelectionInfo selectedValue = getSelectedItem();
        if (selectedValue == null)
            return null;
        else
            return selectedValue.getClassName();
    }

    @Override
    public String getMethodName() {
        SelectionInfo selectedValue = getSelectedItem();
        if (selectedValue == null)
            return null;
        else
            return selectedValue.getMethodName();
    }

    @Override
    public String getMethodSignature() {
        SelectionInfo selectedValue = getSelectedItem();
        if (selectedValue == null)
            return null;
        else
            return selectedValue.getMethodSignature();
    }

    private SelectionInfo getSelectedItem() {
        // getSelectedRow returns -1 when nothing is selected. The row is cast to SelectionInfo, so
        // every row in the model must implement it.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow == -1)
            return null;
        return (SelectionInfo) getTableModel().getRow(selectedRow);
    }

    @Override
    protected void collectActions(List<ItemDescriptor> actionItems) {
        controller.addActions(actionItems);
    }

    @Override
    protected String getPanelName() {
        return controller.getName();
    }

    @Override
    protected void createActions() {
        super.createActions();

        // The action getters return null until this has run, and tableClicked and
        // updateActionStates use both fields directly.
        drillDownAction = new DrillDownAction(getContext(), this);
        detailAction = new DetailAction(getContext(), this);
    }

    @Override
    protected void buildActionMenu(MenuBuilder menuBuilder) {
        super.buildActionMenu(menuBuilder);

        // The separators set the drill-down and detail pair apart from the inherited entries and
        // from anything added afterwards.
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(drillDownAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(detailAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public boolean tableClicked(JTable table, MouseEvent e) {
        // A double-click fires drill-down directly with a synthetic event (id 0, null command) and
        // consumes the click; any other click count goes to the parent handler.
        if (e.getClickCount() == 2) {
            drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }

        return super.tableClicked(table, e);
    }

    @Override
    protected void updateActionStates(boolean nonEmptyTableSelected) {
        // Only PACKAGE scope counts as no method; any other scope with a non-empty selection
        // enables both actions, and PACKAGE always leaves them disabled.
        boolean methodSelected = getScope() != AggregationLevel.PACKAGE;

        drillDownAction.setEnabled(nonEmptyTableSelected && methodSelected);
        detailAction.setEnabled(nonEmptyTableSelected && methodSelected);
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new TimingActionMenu(this);
    }

    @Override
    protected boolean isConfigurable() {
        return true;
    }

    @Override
    protected void setupTable(JTable table, JScrollPane tableScrollPane) {
        super.setupTable(table, tableScrollPane);

        // The listener is added to the table's selection model, so it is notified when the
        // selected row changes.
        table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
    }

    @Override
    protected void initPanel() {
        super.initPanel();

        // layoutComponents adds summaryPanel to the content panel, so it relies on this having
        // already created it; the panel also registers with the session context as a view
        // listener.
        summaryPanel = createSummaryPanel();
        ((SessionContext) getContext()).addViewListener((ViewListener) this);
    }

    public SessionManager<?> getSummaryPanel() {
        return summaryPanel;
    }

    /**
     * Subclasses may override this to supply a different summary; the default is a SummaryPanel
     * over the same session context.
     */
    protected SessionManager<?> createSummaryPanel() {
        return new SummaryPanel((SessionContext) getContext());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getContentPanel().add(summaryPanel, BorderLayout.SOUTH);

        // Rows are loaded for the first time here, after the summary panel has been added.
        refreshItems();
    }

    @Override
    protected void collectExportItems(List<CliOption> exportItems) {
        super.collectExportItems(exportItems);
        // The summary panel contributes its own export options after the table's.
        summaryPanel.addExportItems(exportItems);
    }

    @Override
    public boolean restoreState(Properties stateProperties, RestoreContext context) {
        // Restoration stops at the first part that fails, so the summary is not restored if the
        // parent fails; the result is true only when both succeed.
        if (!super.restoreState(stateProperties, context))
            return false;
        if (!summaryPanel.restoreState(stateProperties))
            return false;
        return true;
    }

    private void refreshItems() {
        ((TimingModel) getTableModel()).setItems(getItems());
    }

    @Override
    public void release() {
        super.release();

        // The summary panel is released after the parent, as part of the same teardown.
        summaryPanel.release();
    }

    @Override
    protected ViewPanel getViewPanel() {
        // The controller serves as this panel's ViewPanel.
        return getController();
    }
}
