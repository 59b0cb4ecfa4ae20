/*
 * Shows the merged dominating references of the current object set as a tree whose direction,
 * objects to roots or roots to objects, comes from a drop-down. reloadData fetches the matching
 * snapshot from the heap walker cache. Switching direction first stores the old tree's top-level
 * nodes and expansion in cachedStates. Switching back restores them if the data version still
 * matches; otherwise the view reloads. previousDirection records which direction the loaded tree
 * belongs to, so isStale can report a change, and resetView clears both pieces of state.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpSupport;
import com.welneria.framework.gui.TreeSupport;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.response.failure.ErrorCollectionResponse;
import com.zendeno.frontend.common.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.description.DominatorDescription;
import com.zendeno.frontend.heapwalker.selection.description.ReferenceResult;
import com.zendeno.frontend.heapwalker.selection.state.ViewState;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.heapwalker.views.RetainedSizeNoticeTab;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MergedDominatingView extends ReferenceTreeView
{
    public static final String DROP_DOWN_NAME = "dominatorDirectionDropDown";
    /**
     * Used both as the first header and as the view key.
     */
    private static final String DOMINATING_KEY = "dominating";
    private JComboBox<DominatorDirection> directionComboBox;
    /**
     * Direction of the data currently loaded, or null when nothing is loaded; compared with the
     * drop-down in isStale.
     */
    private DominatorDirection previousDirection;
    /**
     * Holds at most one saved tree per direction; an entry is reused only when its level equals
     * getVersion().
     */
    private EnumMap<DominatorDirection, ExpandedPathsState> cachedStates = new EnumMap<>(DominatorDirection.class);

    public MergedDominatingView(ReferencesTab parent, HeapWalkerSection section)
    {
        super(parent, section);
        setName("Merged dominating references");
    }

    @Override
    public void reloadData()
    {
        HeapWalkerCache cache = getSettings().getCache();
        ErrorCollectionResponse view;
        DominatorDirection direction = getDirection();
        // Each direction has its own cached request; a direction constant without a case fails
        // here.
        switch (direction) {
        case OBJECTS_TO_ROOTS:
            view = cache.getDominatingObjectsToRoots();
            break;
        case ROOTS_TO_OBJECTS:
            view = cache.getDominatingRootsToObjects();
            break;
        default:
            throw new IllegalStateException(direction.name());
        }
        loadSnapshot(view);
    }

    @Override
    protected TreeCellRenderer getTreeRenderer()
    {
        // A new renderer is created on each call, and it reads the direction from this view at
        // render time.
        return new DominatorTreeCellRenderer(this);
    }

    @Override
    public void addLegend(LegendSection legendBuilder)
    {
        legendBuilder.addEntry(LegendEntry.ofIcon(SizeBarIcon.NEGATIVE_ICON,
                                                   HeapWalkerMessages.getString("legend.referenced.top.level.objects"),
                                                   HeapWalkerMessages.getHtml("legend.referenced.top.level.objects.dominating",
                                                           "The number of the the objects in the current object set that are "
                                                           + "prevented from being garbage collected exclusively by the selected path. "
                                                           + "If you invoke the \"Use referenced objects\" selection action, this is the number of objects that will be in the new object set.")));
    }

    @Override
    protected String getFirstHeader()
    {
        return DOMINATING_KEY;
    }

    @Override
    protected String getSecondHeader()
    {
        return HeapWalkerMessages.getString("dominating.references.label");
    }

    @Override
    public void resetView(boolean disconnected)
    {
        // Cached trees and the loaded direction belong to the old data, so both are dropped after
        // the superclass reset.
        super.resetView(disconnected);

        previousDirection = null;
        cachedStates.clear();
    }

    @Override
    public void saveState(ViewState viewState)
    {
        super.saveState(viewState);
        // The direction is stored with the rest of the state so restoreState can select it again.
        viewState.setDominatorDirection(getDirection());
    }

    @Override
    protected boolean isComboHidden()
    {
        return true;
    }

    @Override
    public String getKey()
    {
        return DOMINATING_KEY;
    }

    @Override
    protected void initComponents()
    {
        // Filled with every DominatorDirection constant, which the plain list renderer shows
        // through toString. It is created before super.initComponents() so the drop-down already
        // exists if anything the superclass sets up calls getDirection or addToBox.
        directionComboBox = new JComboBox<DominatorDirection>(DominatorDirection.values());
        directionComboBox.setRenderer(new DefaultListCellRenderer());
        directionComboBox.setName(DROP_DOWN_NAME);

        super.initComponents();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // The info panel about transitive references sits below the tree.
        getContentPanel().add(createLegendPanel(), "South");
    }

    @Override
    protected void attachListeners()
    {
        super.attachListeners();
        // A JComboBox selection change fires DESELECTED for the old item before SELECTED for the
        // new one, so the tree still shows the old direction when it is saved.
        directionComboBox.addItemListener(event -> {
            // While a load is running, item events are ignored entirely, including the legend
            // reset.
            if (!isBusy()) {
                DominatorDirection direction = (DominatorDirection)event.getItem();
                switch (event.getStateChange()) {
                case ItemEvent.DESELECTED:
                    // Snapshots the tree that belongs to the direction being left, tagged with the
                    // current data version.
                    cachedStates.put(direction, new ExpandedPathsState(getTree(), getVersion()));
                    break;
                case ItemEvent.SELECTED:
                    ExpandedPathsState expandedPathsState = cachedStates.get(direction);
                    // Example: a snapshot saved at version 3 for objects-to-roots, data reloaded
                    // to version 4, then a switch back: 3 != 4, so the snapshot is ignored and
                    // reloadData runs.
                    if (expandedPathsState == null ||
                        expandedPathsState.level != getVersion()) {
                        reloadData();
                    }
                    else {
                        // The identity mapper applies expansion paths unchanged, since the
                        // restored nodes are the same objects that were saved.
                        expandedPathsState.restore(getTree(), (path, model) -> path);
                    }
                    break;
                }
                // The legend text depends on the direction, so it is rebuilt after every handled
                // switch.
                resetLegend();
            }
        });
    }

    @Override
    protected synchronized void updateLoadState(boolean added)
    {
        super.updateLoadState(added);
        // On added the loaded direction is recorded; otherwise it is cleared, so isStale reports
        // stale until the next load.
        if (added) {
            previousDirection = getDirection();
        }
        else {
            previousDirection = null;
        }
    }

    @Override
    protected ReferenceResult createResultView(List<Describable[]> requests, ReferenceFilter filter, String firstHeader, String secondHeader, DescriptionContext context)
    {
        // Passes the current direction so the result description matches the tree being shown; the
        // second header comes from getSecondHeader().
        return new DominatorDescription(requests, filter, getDirection(), firstHeader, getSecondHeader(), context);
    }

    @Override
    protected void restoreState(ViewState viewState)
    {
        super.restoreState(viewState);
        // previousDirection is set before the item is selected, so once both steps run, isStale
        // sees the saved direction as already loaded.
        previousDirection = viewState.getDominatorDirection();
        directionComboBox.setSelectedItem(viewState.getDominatorDirection());
    }

    @Override
    protected boolean isStale()
    {
        // Example: data loaded for objects-to-roots while the drop-down now shows
        // roots-to-objects; the directions differ, so the view is stale even if the superclass
        // says it is not.
        return super.isStale() || previousDirection != getDirection();
    }

    @Override
    public void setControlsEnabled(boolean enabled)
    {
        super.setControlsEnabled(enabled);
        directionComboBox.setEnabled(enabled);
    }

    @Override
    public void addToBox(Box box)
    {
        super.addToBox(box);
        box.add(directionComboBox);
    }

    public DominatorDirection getDirection()
    {
        // Null if the drop-down has no selection.
        return (DominatorDirection)directionComboBox.getSelectedItem();
    }

    @Override
    protected void fillAggregationParams(Map<String, String> params)
    {
        // Sent under dominatorDirection using the enum's toString.
        params.put("dominatorDirection", getDirection().toString());
    }

    private JPanel createLegendPanel()
    {
        JPanel result = new JPanel(new MigLayout("", "[]"));
        result.setBackground(GuiUtils.getInfoBackground());

        JLabel warningLabel = new JLabel(HeapWalkerMessages.getString("all.references.may.be.transitive.label"));
        // Attaches the explanatory help text about transitive references to the warning label.
        HelpSupport.addWithHelp(warningLabel, result,
                                    HeapWalkerMessages.getHtml("heapwalker.cumulated.dominating.references",
                                            "The reference arrows may not express a direct reference between the two classes, "
                                            + "but there may be other classes in between that hold non-dominating references. "
                                            + "See the help on the <a href=\"zendeno.heapWalker\">biggest objects view</a> "
                                            + "for an explanation of dominating references."));
        return result;
    }

    @Override
    protected BaseViewPanel.ViewHeader createEmptyModel()
    {
        // Without retained sizes, the retained size notice with the not-available icon replaces
        // the regular empty model.
        if (getSettings().hasRetainedSizes()) {
            return super.createEmptyModel();
        }
        else {
            return new BaseViewPanel.ViewHeader(RetainedSizeNoticeTab.MESSAGE,
                                                    null,
                                                    DetailColumn.notAvailableIcon);
        }
    }

    // Keeps the top-level nodes and the tree state of one direction, so switching back needs no reload
    private static class ExpandedPathsState extends TreeSupport.ExpansionState
    {
        /**
         * Holds references to the saved top-level node objects, which keep their subtrees
         * attached.
         */
        private List<ReferenceNode> children = new ArrayList<ReferenceNode>();
        /**
         * Data version at the time of the snapshot; compared with getVersion() before reuse.
         */
        private int level;

        public ExpandedPathsState(JTree tree, int level)
        {
            super(tree);
            this.level = level;
            // Only direct children of the root are collected; their descendants stay attached to
            // them.
            Enumeration children2 = ((DefaultMutableTreeNode)tree.getModel().getRoot()).children();
            while (children2.hasMoreElements()) {
                children.add((ReferenceNode)children2.nextElement());
            }
        }

        @Override
        public void restore(JTree tree, TreeSupport.PathMapper preferredPath)
        {
            ReferenceTreeModel model = (ReferenceTreeModel)tree.getModel();
            ReferenceRootNode root = model.getRootNode();
            // The nodes must be back under the root before super.restore re-expands paths, and
            // nodeStructureChanged makes the JTree drop its view of the old children first.
            root.removeAllChildren();
            for (ReferenceNode child : children) {
                root.add(child);
            }
            model.nodeStructureChanged(root);
            super.restore(tree, preferredPath);
        }
    }
}
