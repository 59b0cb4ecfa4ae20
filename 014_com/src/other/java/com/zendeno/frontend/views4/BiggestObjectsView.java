/*
 * Shows the heap snapshot's biggest objects as a tree or flat view, with a grouping selector and a
 * view mode selector that both trigger reloads. Each combination of view mode and grouping is a
 * parameter key; intervalCounts remembers the data version, taken from the profile's JDK id, at
 * which that key's result was last applied. onSelected fetches from the data cache only when the
 * key or the version has changed, and otherwise just enables the controls again. setResult builds
 * the tree model once for each result and stores it on that result for reuse. The updating flag
 * stops the view mode listener from reloading while state is being restored or reset.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.SnapshotDataCache.BiggestObjectsResult;
import com.zendeno.frontend.heapwalker.views.objectset.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.dominator.BiggestObjectsPage;
import com.zendeno.frontend.dominator.BiggestObjectsParameters;
import com.zendeno.frontend.dominator.BiggestObjectsTreeView;
import com.zendeno.frontend.dominator.DominatorTreeNode;
import com.zendeno.frontend.dominator.GroupingOptions;
import com.zendeno.frontend.dominator.GroupingOptionsPanel;
import com.zendeno.frontend.j.c.e.f.g.objects.CustomNodeHolder;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.settings.FilterEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class BiggestObjectsView extends ObjectSetPanel {

    public static final String VIEW_KEY = "biggestObjects";

    /**
     * Keys without an entry count as -1 in onSelected, which forces a fetch.
     */
    private Map<BiggestObjectsParameters, Integer> intervalCounts = new HashMap<BiggestObjectsParameters, Integer>();

    private BiggestObjectsPage presenter;
    private TreeViewModeCombo viewModeSelector;

    private boolean updating;
    private GroupingOptionsPanel filterSelector;
    /**
     * The parameter key fetched most recently; null until the first fetch.
     */
    private BiggestObjectsParameters currentKey;
    private JButton treeButton;

    public BiggestObjectsView(HeapWalkerView selectionView) {
        super(selectionView, true);
    }

    @Override
    protected ViewAction createAction() {
        return getOwner().getBiggestObjectsAction();
    }

    @Override
    protected JPanel createContentPanel() {
        return presenter;
    }

    @Override
    protected Action createUseAction() {
        return presenter.getBiggestModel().getAction();
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return presenter.getPrimaryModel();
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return presenter.getSecondaryModel();
    }

    @Override
    public ExportableView getSelectionSteps() {
        return presenter;
    }

    @Override
    protected JPopupMenu createMenu() {
        return presenter.createPopupMenu();
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // The presenter's instance count control follows the same enabled state as the base
        // controls.
        super.setControlsEnabled(enabled);
        presenter.setInstanceCountEnabled(enabled);
    }

    public TreeViewModeCombo getViewModeSelector() {
        return viewModeSelector;
    }

    @Override
    protected void addBoxButtons(Box buttons) {
        buttons.add(filterSelector);
        buttons.add(viewModeSelector);
        super.addBoxButtons(buttons);
        buttons.add(presenter.getRefreshButton());
        buttons.add(presenter.getToStringButton());
        buttons.add(presenter.getToolbarActions().createButton(false));
        buttons.add(treeButton);
    }

    @Override
    protected void createButtons() {
        // The selectors and the presenter are created before super.createButtons so that the base
        // class's later callbacks find them set; the use button is then hidden.
        filterSelector = new GroupingOptionsPanel();
        viewModeSelector = SwingLafUtils.applyStyle(new TreeViewModeCombo());
        presenter = new BiggestObjectsPage(this);

        treeButton = presenter.getTreeButtonSource().createButton(false);

        super.createButtons();
        getUseButton().setVisible(false);
    }

    @Override
    protected void updateButtonAction() {
        super.updateButtonAction();

        // A view mode change applies the mode and shows the tree button only in TREE mode. It
        // reloads only when the change does not come from a restore or reset.
        viewModeSelector.addActionListener(e -> {
            presenter.applyViewMode();
            treeButton.setVisible(presenter.getViewMode() == TreeViewMode.TREE);
            if (!updating) {
                onSelected();
            }
        });

        // A grouping change always reloads and then updates which columns are visible.
        filterSelector.addActionListener(e -> {
            onSelected();
            presenter.updateColumnVisibility();
        });
    }

    @Override
    public HeapSelection getDetail() {
        return new CustomNodeHolder();
    }

    @Override
    public void onDetailChanged(HeapSelection detail) {
        // Stores the presenter's state and the selected grouping options in the holder.
        super.onDetailChanged(detail);
        CustomNodeHolder holder = (CustomNodeHolder)detail;
        presenter.storeState(holder);
        holder.setValue(getGroupingOptions());
    }

    public GroupingOptions getGroupingOptions() {
        return (GroupingOptions)filterSelector.getSelectedOptions();
    }

    @Override
    public void refreshState(HeapSelection detail) {
        super.refreshState(detail);

        if (detail != null) {
            updating = true;

            CustomNodeHolder holder = (CustomNodeHolder)detail;
            try {
                filterSelector.setOptions(holder.getValue());
                presenter.restoreState(holder);
            }
            finally {
                updating = false;
            }

            intervalCounts.put(createParameters(), getDataVersion());

            setControlsEnabled(true);
        }
        presenter.resetState();
        onSelected();
    }

    private TreeViewMode getSelectedViewMode() {
        return getViewModeSelector().getSelectedMode();
    }

    private BiggestObjectsParameters createParameters() {
        return new BiggestObjectsParameters(getSelectedViewMode(),
                                               getGroupingOptions());
    }

    @Override
    public void showGeneralPage() {
        HeapWalkerSettings.Section section;
        section = HeapWalkerSettings.Section.BIGGEST_OBJECTS;
        getOwner().getSnapshotModel().getSettings().showSection(section);
    }

    @Override
    public void onFilterChanged(FilterEvent filter) {
        super.onFilterChanged(filter);
        presenter.applyFilter(filter);
    }

    /**
     * A forced reload drops the cached entry for the current key, so onSelected fetches again; an
     * unforced one only reselects.
     */
    public void reload(boolean force) {
        if (force) {
            intervalCounts.remove(createParameters());
        }
        onSelected();
    }

    @Override
    public void onSelected() {
        BiggestObjectsParameters header = createParameters();
        int intervalCount = intervalCounts.getOrDefault(header, -1);
        // fetch a new result unless the parameters and the data version are unchanged
        if (intervalCount != getDataVersion() ||
            currentKey == null || !currentKey.equals(header)) {

            currentKey = header;

            BiggestObjectsResult result = getOwner().getSnapshotModel().getDataCache().getBiggestObjects(header);
            setResult(result);
        }
        else {
            if (intervalCount >= 0) {
                setControlsEnabled(true);
                presenter.onModelChanged();
            }
        }
    }

    public void setResult(BiggestObjectsResult result) {
        // A null result gets an empty tree and its entry is removed, so the next onSelected
        // fetches. A non-null result reuses its tableModel if one exists. Otherwise a model is
        // built once: object names are resolved, each object becomes a node under the root, and
        // the largest getSnapshot value becomes the maximum, so values 40, 120 and 75 give 120.
        // The key is read from the selectors at the time of this call.
        BiggestObjectsParameters header = createParameters();
        BiggestObjectsTreeView model;
        if (result != null) {
            model = result.tableModel;
            if (model == null) {
                model = new BiggestObjectsTreeView(presenter);
                result.tableModel = model;

                model.setSummary(getOwner().getSnapshotModel().getSummaryProvider().getSummary());
                DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
                long max = 0;
                List<BaseTreeModel> objects = result.objects;
                getOwner().getSnapshotModel()
                    .getDataCache().resolveNames(objects);
                for (BaseTreeModel base : objects) {
                    max = Math.max(max, base.getSnapshot());
                    DominatorTreeNode n = new DominatorTreeNode(base, model);
                    root.add(n);
                }
                model.setMaxValue(max);
            }
            intervalCounts.put(header, getDataVersion());
            setControlsEnabled(true);
        }
        else {
            model = new BiggestObjectsTreeView(presenter);
            intervalCounts.remove(header);
        }
        presenter.setTreeView(model);
    }

    @Override
    public void resetAction(boolean isChanging) {
        super.resetAction(isChanging);
        setResult(null);
        presenter.refreshSelection();
        updating = true;
        viewModeSelector.setMode(TreeViewMode.TREE);
        updating = false;
    }

    /**
     * The profile's JDK id serves as the data version that cached entries are checked against.
     */
    private int getDataVersion() {
        return getOwner().getSnapshotModel().getProfileSettings().getJdkId();
    }

    @Override
    public void onOpen() {
        presenter.expandAll();
    }
}
