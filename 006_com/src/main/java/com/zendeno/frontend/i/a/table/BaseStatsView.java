package com.zendeno.frontend.i.a.table;

import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.views.BaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Base class for statistics table views<br>
 *  Stores the view and the action that compute the output
 */
public abstract class BaseStatsView extends TableMonitorPanel {
    /**
     * property to fire when view is selected
     */
    public static final String SELECTED_PROPERTY = "selected";
    private CalculableView source;
    private CalculateAction stats;
    private boolean selectionRestore = true;

    /**
     * Construct view from a calculating view and its action
     */
    public BaseStatsView(CalculableView calc, CalculateAction stats) {
        // The title and the menu actions come from calc, so this constructor is the only one that
        // sets source and stats.
        super(calc.getParentContainer());
        this.source = calc;
        this.stats = stats;
    }

    /**
     * Construct view from live statistics
     */
    public BaseStatsView(BaseView live) {
        // Here source stays null, so getTitle would throw; addItems checks for null and skips the
        // source actions.
        super(live);
    }

    @Override
    public String getTitle() {
        return source.getName();
    }

    /**
     * reset the data model
     */
    public void refreshSelection() {
        getDataModel().clearRows();
    }

    /**
     * fire selected property
     */
    @Override
    public void onSelected() {
        // While selection restore is on, the superclass selection handling is skipped, but the
        // selection is still updated and the property still fires.
        if (!isSelectionRestore()) {
            super.onSelected();
        }

        reloadPreservingSelection();
        firePropertyChange(SELECTED_PROPERTY, false, true);
    }

    /**
     * @return action with all settings
     */
    public CalculateAction storeSettings() {
        return stats;
    }

    /**
     * put the given items into the table model, keeping the selected row and viewport
     */
    public void setSelectedItems(ArrayList items) {
        // The update goes through FrontendUtil.invokeSafely, since the model and the selection are
        // changed together inside SelectionRestorer.
        FrontendUtil.invokeSafely(new SelectionRestorer(this, items));
    }

    public void setSelectionRestore(boolean selectionRestore) {
        this.selectionRestore = selectionRestore;
    }

    /**
     * add model actions (for use in subclasses)
     */
    @Override
    protected void addHtmlItems(List menu) {
        menu.add(new SelectableItem("Statistics", getName()));
        super.addHtmlItems(menu);
        // add actions to update model
        if (source != null) {
            menu.addAll(Arrays.asList(source.getModelActions()));
        }
    }

    /**
     * remember the selection before the model is reloaded (empty implementation)
     */
    protected void loadSettings() {
    }

    /**
     * restore the selection after the model is reloaded (empty implementation)
     */
    protected void chooseOutputFile() {
    }

    /**
     * getter for source field
     */
    protected CalculableView getSource() {
        return source;
    }

    // methods to restrict node-dependent UI logic in superclasses
    @Override
    public ViewBase getActiveNode() {
        // Returning null keeps the superclass node logic from acting on this view.
        return null;
    }

    @Override
    protected void onActiveNodeChanged() {
        // nothing to do
    }

    /**
     * table view used by this panel
     */
    @Override
    protected BaseTableView createPopupMenu() {
        return new ProfileSummaryPanel(this);
    }

    /**
     * if selection is restored, the panel must not update UI
     */
    protected boolean isSelectionRestore() {
        return selectionRestore;
    }
}
