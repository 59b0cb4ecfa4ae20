/*
 * Hosts the biggest-objects heap view in the selection panel framework, wrapping an inner view of
 * the same simple name that supplies content, menus, export and popup actions. A selector picks
 * the tree view mode, and lastCounts remembers for each mode whether data has been loaded. onShow
 * fetches from the heap walker's current data cache only when the stored value for the selected
 * mode differs from getLimit; otherwise it just refreshes the model. setResult builds an
 * ObjectTreeModel from the fetched objects once and caches it on the result. suppressEvents is set
 * while state is restored or the selector is reset in code, so the selector listener does not
 * start a reload.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.heapwalker.BiggestObjectsResult;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.tree.objects.ModelHolderPanel;
import com.zendeno.frontend.heapwalker.biggest.ObjectTreeModel;
import com.zendeno.frontend.heapwalker.biggest.ObjectTreeNode;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.viewsettings.ViewKind;
import com.zendeno.session.ItemEvent;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class BiggestObjectsView extends AbstractSelectionPanel {

    public static final String VIEW_NAME = "biggestObjects";
    private static final String VIEW_ID = "zendeno.views.heapwalker.biggestObjects";
    /**
     * Inner view that owns the tree, selection and actions; most create* overrides here return it
     * or parts of it, so it must be set before they run.
     */
    com.zendeno.frontend.heapwalker.biggest.BiggestObjectsView biggestObjectsView;
    private TreeViewModeComboBox selector;
    // limit used for the last load per view mode, -1 if nothing is loaded
    private EnumMap lastCounts = new EnumMap(TreeViewMode.class);
    /**
     * True while state is restored or the selector is changed in code; BiggestObjectsListener
     * skips onShow while it is set.
     */
    boolean suppressEvents;

    @Override
    public String getTitle() {
        return VIEW_ID;
    }

    public BiggestObjectsView(ViewHost frame) {
        super(frame, true);

        // Marks every mode as not loaded. Because -1 never equals getLimit's 0, the first onShow
        // in any mode fetches data.
        for (TreeViewMode mode : TreeViewMode.values()) {
            lastCounts.put(mode, Integer.valueOf(-1));
        }
    }

    @Override
    protected ViewModel createAction() {
        return getView().getBiggestObjectsAction();
    }

    @Override
    protected JPanel createContentPanel() {
        return biggestObjectsView;
    }

    @Override
    protected Action createUseAction() {
        // The data model's shared action uses the selected objects (setObjects on each selection).
        return biggestObjectsView.getDataModel().getSharedAction();
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return biggestObjectsView.getMenuBuilder();
    }

    @Override
    public ExportView getSelectionStep() {
        return biggestObjectsView;
    }

    @Override
    protected JPopupMenu createUseMenu() {
        return biggestObjectsView.createPopupMenu();
    }

    @Override
    public void setActionsEnabled(boolean b) {
        super.setActionsEnabled(b);
        biggestObjectsView.setActionsEnabled(b);
    }

    public TreeViewModeComboBox getSelector() {
        return selector;
    }

    @Override
    protected void addButtons(Box buttonBox) {
        // Box order is the mode selector, a 5-pixel gap, the superclass buttons, then the toggle
        // and action buttons, each wrapped in a ButtonPanel.
        buttonBox.add(new ComboPanel(selector));
        buttonBox.add(Box.createHorizontalStrut(5));
        super.addButtons(buttonBox);
        JButton toggleButton = biggestObjectsView.getToggleAction().createButton(false);
        buttonBox.add(new ButtonPanel(toggleButton));
        JButton clearButton = biggestObjectsView.getActionButton();
        buttonBox.add(new ButtonPanel(clearButton));
    }

    @Override
    protected void createWidgets() {
        // Selector and inner view are built before super.createWidgets so that both fields are set
        // for the overrides that read them.
        selector = (TreeViewModeComboBox) SwingUtils.setMacPopDown(new TreeViewModeComboBox());
        biggestObjectsView = new com.zendeno.frontend.heapwalker.biggest.BiggestObjectsView(this);

        super.createWidgets();
        getUseButton().setVisible(false);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        selector.addActionListener(new BiggestObjectsListener(this));
    }

    @Override
    public HeapWalkerViewState getInfo() {
        // Returns an empty ModelHolderPanel; onInfoChanged later fills it through the inner view's
        // saveState.
        ModelHolderPanel state = new ModelHolderPanel();

        return state;
    }

    @Override
    public void onInfoChanged(HeapWalkerViewState state) {
        super.onInfoChanged(state);

        // The state must be the ModelHolderPanel type that getInfo creates, or the cast throws
        // ClassCastException.
        biggestObjectsView.saveState((ModelHolderPanel) state);
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState state) {
        super.onSelectionChanged(state);

        if (state != null) {
            // Restoring may move the selector. The flag stops the listener from reloading
            // mid-restore, and finally clears it even if restoreState throws.
            suppressEvents = true;

            try {
                biggestObjectsView.restoreState((ModelHolderPanel) state);
            } finally {
                suppressEvents = false;
            }

            // Records the restored mode as loaded (0), so the onShow below refreshes the restored
            // model instead of fetching again.
            lastCounts.put(getViewMode(), Integer.valueOf(getLimit()));
            setActionsEnabled(true);
        }
        biggestObjectsView.clearSelection();
        onShow();
    }

    private TreeViewMode getViewMode() {
        return getSelector().getSelectedMode();
    }

    @Override
    public void showGeneralSettings() {
        getView().getHeapWalker().getActionModel().showTab(ViewKind.BIGGEST_OBJECTS);
    }

    @Override
    public void onItemChanged(ItemEvent set) {
        super.onItemChanged(set);

        biggestObjectsView.onItemAdded(set);
    }

    /**
     * With force, the current mode is marked not loaded so onShow refetches. Without force, onShow
     * fetches only if the mode was never loaded.
     */
    public void resetCount(boolean force) {
        if (force) {
            lastCounts.put(getViewMode(), Integer.valueOf(-1));
        }

        onShow();
    }

    @Override
    public void onShow() {
        // Example: for a mode never loaded the stored value is -1 and getLimit returns 0, so -1 !=
        // 0 and data is fetched. Once setResult stores 0, later calls skip the fetch.
        if (((Integer) lastCounts.get(getViewMode())).intValue() != getLimit()) {
            setResult(getView().getHeapWalker().getCurrentDataCache().fetchBiggestObjects(selector.getSelectedMode()));
            return;
        }

        // Reached only when the stored value equals getLimit, 0, so this test passes. Actions are
        // re-enabled and the inner view is told its model changed.
        if (((Integer) lastCounts.get(getViewMode())).intValue() >= 0) {
            setActionsEnabled(true);
            biggestObjectsView.onModelChanged();
        }
    }

    /**
     * A null result installs an empty model and marks the mode not loaded. Otherwise the result's
     * tree is reused, or built once and stored in r.tree, so repeated calls with the same result
     * skip the rebuild.
     */
    public void setResult(BiggestObjectsResult r) {
        ObjectTreeModel model;
        if (r != null) {
            model = r.tree;
            if (model == null) {
                r.tree = model = new ObjectTreeModel(biggestObjectsView);

                model.setHeapInfo(getView().getHeapWalker().getSnapshotSet());
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
                long maxOffset = 0;
                List objects = r.objects;

                // Labels are resolved for the whole list before any node is created from it.
                getView().getHeapWalker().resolveLabels(objects);
                for (Iterator i = objects.iterator(); i.hasNext();) {
                    HeapItemDump o = (HeapItemDump) i.next();

                    // Tracks the largest retained offset, starting from 0. For example, offsets
                    // 120, 480 and 60 give 480; an empty list leaves 0.
                    maxOffset = Math.max(maxOffset, o.getRetainedOffset());
                    root.add(new ObjectTreeNode(o, model));
                }
                model.setMaxOffset(maxOffset);
            }

            lastCounts.put(getViewMode(), Integer.valueOf(getLimit()));
            setActionsEnabled(true);
        } else {
            model = new ObjectTreeModel(biggestObjectsView);
            lastCounts.put(getViewMode(), Integer.valueOf(-1));
        }

        biggestObjectsView.setModel2(model);
    }

    @Override
    public void resetWait(boolean full) {
        super.resetWait(full);

        // setResult(null) marks the mode that was selected before the switch to TREE as not
        // loaded. The selector change is made with events suppressed so it starts no fetch.
        setResult(null);
        biggestObjectsView.reload();
        suppressEvents = true;
        selector.setSelectedMode(TreeViewMode.TREE);
        suppressEvents = false;
    }

    /**
     * The heap analysis answers a biggest-objects request with its top objects and no count limit
     * (HeapAnalysis.getBiggestObjects, BiggestObjectsTreeModel.getLimit), so every loaded mode
     * records 0; -1 still marks a mode whose data must be fetched.
     */
    private int getLimit() {
        return 0;
    }

    @Override
    public void onAttach() {
        biggestObjectsView.reloadTree();
    }
}
