/*
 * Displays the biggest heap objects as a tree or as a flame graph, grouped by the mode picked in a
 * selector. A listing for the current pair of view mode and group mode is fetched from the
 * session's heap walker cache. cachedCounts records the heap data version for which each pair was
 * last loaded, so onLoad2 only asks for a new listing when the pair or the version has changed.
 * setListing turns a listing's objects into a tree model once and stores that model back on the
 * listing, so later loads reuse it. The overrides that return model or add the buttons rely on
 * initButtons having created them.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.sections.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.dominator.BiggestObjectsParameters;
import com.zendeno.frontend.biggestobjects.BiggestObjectsTreeModel;
import com.zendeno.frontend.biggestobjects.BiggestObjectsView2;
import com.zendeno.frontend.biggestobjects.GroupMode;
import com.zendeno.frontend.biggestobjects.GroupingOptionsPanel;
import com.zendeno.frontend.biggestobjects.ObjectGroupNode;
import com.zendeno.frontend.heapwalker.tree.TreeResultModel;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.settings.SettingsChangeEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class BiggestObjectsView extends BaseViewPanel
{
    public static final String BIGGEST_OBJECTS_KEY = "biggestObjects";

    /**
     * Panel that supplies the content, the menus, the default action and the tree model for this
     * view.
     */
    private BiggestObjectsView2 model;

    private RefreshButton refreshButton;

    // data version for which each parameter combination was last loaded
    private Map<BiggestObjectsParameters, Integer> cachedCounts = new HashMap<>();
    /**
     * Parameters of the last listing request; while this is null, the next onLoad2 always requests
     * a listing.
     */
    private BiggestObjectsParameters currentKey;
    /**
     * True only while onRefresh restores the selector and the model, so the refresh button's
     * handler skips reloading during a restore.
     */
    private boolean loading;
    private JButton toolbarButton;

    public BiggestObjectsView(ProfileView profileView)
    {
        super(profileView, true);
    }

    @Override
    protected ViewAction createAction()
    {
        return getProfileView().getBiggestObjectsAction();
    }

    @Override
    protected JPanel createContentPanel()
    {
        return model;
    }

    @Override
    protected Action getDefaultAction()
    {
        return model.getTreeModel().getMainAction();
    }

    @Override
    protected MenuBuilder createPrimaryModel()
    {
        return model.getPrimaryMenuBuilder();
    }

    @Override
    protected MenuBuilder createSecondaryModel()
    {
        return model.getSecondaryMenuBuilder();
    }

    @Override
    public BasePanel getObjectSet()
    {
        return model;
    }

    @Override
    protected DefaultPopupMenu createMenuModel()
    {
        return model.buildSummary();
    }

    @Override
    public void updateEnabled(boolean enabled)
    {
        super.updateEnabled(enabled);

        model.setEnabledState(enabled);
    }

    public RefreshButton getRefreshButton()
    {
        return refreshButton;
    }


    @Override
    protected void addButtons(Box buttonBox)
    {
        // The selector and the refresh button are always shown; the tree controls appear only in
        // TREE mode, and flame graph mode adds only its own action button.
        buttonBox.add(selector);
        buttonBox.add(refreshButton);

        TreeViewMode viewMode = model.getViewType();
        if (viewMode == TreeViewMode.TREE) {
            super.addButtons(buttonBox);

            buttonBox.add(model.getActionButton());
            buttonBox.add(model.getDetailButton());

            buttonBox.add(model.getFilterAction().createButton(false));
            buttonBox.add(toolbarButton);
        } else if (viewMode == TreeViewMode.FLAME_GRAPH) {
            buttonBox.add(ToolbarAction.showButton(model.getFlameView().getAction().createButton(false)));
        }
    }

    private GroupingOptionsPanel selector;

    @Override
    protected void initButtons()
    {
        selector = new GroupingOptionsPanel();
        refreshButton = new RefreshButton();
        model = new BiggestObjectsView2(this);
        toolbarButton = model.getLegendToggleAction().createButton(false);

        super.initButtons();

        getUseButton().setVisible(false);
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        // Refreshes the buttons and the view first, then reloads unless a state restore is
        // running.
        refreshButton.addActionListener(e -> {
            refreshButtons();

            model.refreshView();

            if (!loading) onLoad2();
        });

        // A new group mode gives new parameters, so onLoad2 finds no matching key and requests a
        // fresh listing.
        selector.addActionListener(e -> {
            onLoad2();

            model.updateInstanceColumn();
        });
    }

    @Override
    public StepMarker getCurrentSelection()
    {
        // Returns an empty state object, which onSelectionChanged then fills with the model state
        // and the group mode.
        return new TreeResultModel();
    }

    @Override
    public void onSelectionChanged(StepMarker selection)
    {
        super.onSelectionChanged(selection);

        TreeResultModel treeResultModel = (TreeResultModel) selection;
        model.saveState(treeResultModel);

        treeResultModel.setGraph(getGroupMode());
    }

    public GroupMode getGroupMode()
    {
        return (GroupMode) selector.getCurrentOption();
    }

    @Override
    public void onRefresh(StepMarker selection)
    {
        super.onRefresh(selection);

        if (selection != null) {
            // The flag is reset in finally, so a failing restore cannot leave refreshes blocked.
            loading = true;
            TreeResultModel treeResultModel = (TreeResultModel) selection;
            try {
                selector.setCurrentOption(treeResultModel.getGraph());

                model.restoreState(treeResultModel);
            }
            finally {
                loading = false;
            }

            // Marks the restored pair as loaded for the current version; if currentKey already
            // equals it, the following onLoad2 only re-enables the view instead of fetching again.
            cachedCounts.put(createParameters(), getCurrentVersion());
            updateEnabled(true);
        }

        model.finishRestore();

        onLoad2();
    }

    private TreeViewMode getTreeViewMode()
    {
        return getRefreshButton().getViewMode();
    }

    private BiggestObjectsParameters createParameters()
    {
        return new BiggestObjectsParameters(getTreeViewMode(), getGroupMode());
    }

    @Override
    public void showGeneralSettings()
    {
        getProfileView().showSettings(HeapWalkerSettingsPanel.SettingsTab.BIGGEST_OBJECTS);
    }

    @Override
    public void onEvent(SettingsChangeEvent event)
    {
        super.onEvent(event);
        model.onEvent(event);
    }

    public void onProgressTick(boolean running)
    {
        if (running) {
            // While work is running, the entry for the current pair is dropped, so onLoad2 fetches
            // again even though the version has not changed.
            cachedCounts.remove(createParameters());
        }

        onLoad2();
    }

    @Override
    public void onLoad2()
    {
        BiggestObjectsParameters parameters = createParameters();
        // Uses -1 for a pair that was never loaded. For example, with data version 3 an unknown
        // pair gives -1, which is not 3, so a request is made; a pair loaded at version 3 that is
        // still the current key takes the else branch.
        int count = cachedCounts.getOrDefault(parameters, -1);
        // only request a new listing if the parameters or the data version changed
        if (count != getCurrentVersion() || currentKey == null || !currentKey.equals(parameters)) {
            currentKey = parameters;

            // getListing may return null, and setListing handles that by showing an empty tree.
            setListing(getProfileView().getSession().getHeapWalkerCache().getListing(parameters));
        }
        else if (count >= 0) {
            updateEnabled(true);
            model.afterRefresh();
        }
    }

    public void setListing(HeapWalkerCache.Listing listing)
    {
        // Parameters are rebuilt from the current controls rather than passed in, so the cache
        // entry follows whatever the user has selected now.
        BiggestObjectsParameters parameters = createParameters();

        BiggestObjectsTreeModel treeModel;
        if (listing != null) {
            treeModel = listing.summary;
            // The summary is built only once per listing; a listing that already has one is shown
            // again without rebuilding.
            if (treeModel == null) {
                treeModel = new BiggestObjectsTreeModel(model);

                listing.summary = treeModel;
                treeModel.setSizeFormat(getProfileView().getSession().getGeneralSettings().getSizeFormat());

                DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();

                // Tracks the largest item size: sizes 10, 40 and 25 give a max size of 40, and an
                // empty list leaves it at 0.
                long max = 0;
                List items = listing.objects;

                // Items are prepared through the cache before they are read for sizes and turned
                // into nodes.
                getProfileView().getSession().getHeapWalkerCache().prepareItems(items);

                for (Object item : items) {
                    // Every element is cast to HeapItem, and each one becomes a child node of the
                    // root.
                    HeapItem class_ = (HeapItem) item;
                    max = Math.max(max, class_.getSize());

                    root.add(new ObjectGroupNode(class_, treeModel));
                }

                treeModel.setMaxSize(max);
            }
            // Records the version this pair was loaded at, which lets onLoad2 skip a refetch
            // later.
            cachedCounts.put(parameters, getCurrentVersion());
            updateEnabled(true);
        }
        else {
            // With no listing, an empty tree is shown and the cache entry is removed, so the next
            // onLoad2 asks again.
            treeModel = new BiggestObjectsTreeModel(model);
            cachedCounts.remove(parameters);
        }
        model.setTreeModel(treeModel);
    }

    @Override
    public void onDataChanged(boolean loaded)
    {
        super.onDataChanged(loaded);

        // Clears the display to an empty tree before the model refreshes for the changed data.
        setListing(null);

        model.refresh();
    }

    @Override
    public void onClose()
    {
        model.expandAll();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        model.refreshFlameGraph();
    }

    /**
     * Version of the heap state, compared against the values stored in cachedCounts.
     */
    private int getCurrentVersion()
    {
        return getProfileView().getSession().getHeapState().getVersion();
    }
}
