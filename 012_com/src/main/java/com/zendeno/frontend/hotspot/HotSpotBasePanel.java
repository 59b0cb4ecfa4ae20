/*
 * Base panel for hot spot tables in a comparison tab. It owns an expand action and a collapse
 * action, adds them to the menus and the sort menu builder, and enables them only when a row is
 * selected and the session's aggregation setting is not NONE. Details about the selected row come
 * from the row object itself, which is cast to PanelInfo. When a settings change is announced for
 * the selected item, the model reloads its settings and the table is reloaded.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.comm.options.AggregationSettings;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.config.classpath.ItemInfo;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.ui.detail.io.ImportContext;
import com.zendeno.frontend.table.PanelInfo;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.table.SortableTablePanel;
import com.zendeno.frontend.ui.detail.table.actions.CollapseAction;
import com.zendeno.frontend.ui.detail.table.actions.ExpandAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class HotSpotBasePanel extends SortableTablePanel<ComparisonWindow, BarTableModel> implements PanelInfo {
    private ComparisonTab parent;
    private ExpandAction primaryAction;
    private CollapseAction secondaryAction;

    /**
     * init() runs at the end of construction, after the parent tab is stored.
     */
    protected HotSpotBasePanel(ComparisonTab tab) {
        super(tab.getWindow());
        this.parent = tab;
        init();
    }

    protected abstract AggregationSettings getSession();

    public ExpandAction getPrimaryAction() {
        return primaryAction;
    }

    public CollapseAction getSecondaryAction() {
        return secondaryAction;
    }

    /**
     * Returns null here, so onSelectionChanged ignores every event unless a subclass supplies an
     * item.
     */
    public ConfigNode getSelectedItem() {
        return null;
    }

    /**
     * Reacts only when the event name equals the selected item's class name; settings are reloaded
     * into the model before reloadLater so the reload uses the new mode.
     */
    public void onSelectionChanged(NamedEvent e) {
        ConfigNode item = getSelectedItem();

        if (item == null)
            return;

        if (!e.getName().equals(item.getClassName()))
            return;

        getDataModel().reloadSettings();
        reloadLater();
    }

    /**
     * Each of the four item getters delegates to the selected row and gives null when no row is
     * selected.
     */
    public ItemInfo getItemType() {
        PanelInfo spot = getSelectedSpot();

        if (spot == null)
            return null;
        else
            return spot.getItemType();
    }

    public String getItemName() {
        PanelInfo spot = getSelectedSpot();

        if (spot == null)
            return null;
        else
            return spot.getItemName();
    }

    public String getItemDescription() {
        PanelInfo spot = getSelectedSpot();

        if (spot == null)
            return null;
        else
            return spot.getItemDescription();
    }

    public String getItemPath() {
        PanelInfo spot = getSelectedSpot();

        if (spot == null)
            return null;
        else
            return spot.getItemPath();
    }

    /**
     * The table's selected row index is passed to the model's getRow, and the row is cast to
     * PanelInfo.
     */
    private PanelInfo getSelectedSpot() {
        int row = getTable().getSelectedRow();
        if (row == -1)
            return null;

        return (PanelInfo) getDataModel().getRow(row);
    }

    protected void onItemChanged() {
    }

    protected void addSummary(List<MenuEntry> popup) {
        parent.addItems(popup);
    }

    protected void addListeners(JTable table, JScrollPane scrollPane) {
        super.addListeners(table, scrollPane);
        table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
    }

    /**
     * Only a non-empty selection is reported; clearing the selection does not call
     * onSelectionEmpty, so the actions keep their last enabled state.
     */
    private ListSelectionListener createSelectionListener(final JTable table) {
        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (table.getSelectedRow() > -1)
                    onSelectionEmpty(true);
            }
        };
    }

    protected String getFilterText() {
        return parent.getTabName();
    }

    /**
     * Creates both actions once the base model is set up; the action getters return null before
     * this runs.
     */
    protected void initModel() {
        super.initModel();

        primaryAction = new ExpandAction(getContext(), this);
        secondaryAction = new CollapseAction(getContext(), this);
    }

    protected void buildMenus(ImportContext importer) {
        super.buildMenus(importer);

        importer.beginSection(ImportContext.SECTION);
        importer.addItem(primaryAction, ImportContext.SECTION);
        importer.addItem(secondaryAction, ImportContext.SECTION);
        importer.endSection(ImportContext.SECTION);
    }

    /**
     * A double click on the header runs the expand action in place of the base header handling;
     * other clicks fall through.
     */
    public boolean handleHeaderMouse(JTable table, MouseEvent e) {
        if (e.getClickCount() == 2) {
            primaryAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return super.handleHeaderMouse(table, e);
    }

    /**
     * Both actions need a selection and a session aggregation other than AggregationSettings.NONE.
     */
    protected void onSelectionEmpty(boolean hasSelection) {
        boolean useSuitable = getSession() != AggregationSettings.NONE;

        primaryAction.setEnabled(hasSelection && useSuitable);
        secondaryAction.setEnabled(hasSelection && useSuitable);
    }

    protected SortMenuBuilder createSortMenuHelper() {
        return new HotSpotToolbar(this);
    }


    protected boolean isSelectOnPopup() {
        return true;
    }
}
