/*
 * Shows merged dominating references in one of two directions, chosen from a toolbar dropdown.
 * loadReferences takes the objects-to-roots or roots-to-objects dominator set from the window and
 * shows it, and createMergedReferences builds a DominatorTree for the selected direction. When the
 * direction changes, the top-level nodes and expansion state of the old direction are saved
 * together with the data version. Switching back restores them if the version still matches, and
 * otherwise reloads. lastDirection holds the direction of the last root-only load and is null
 * otherwise, so isReloadNeeded reports a reload whenever it differs from the dropdown.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpSupport;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.comm.request.option.ReferenceType;
import com.zendeno.core.comm.result.reference.DominatorSet;
import com.zendeno.core.comm.result.reference.ProbeContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.TitledPanel.TitleInfo;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.tree.legend.IconizedNodeBase;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;
import com.zendeno.frontend.heapwalker.ViewContext;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.HeapWalkerWindow;
import com.zendeno.frontend.heap.view.HeapWalkerHost;
import com.zendeno.frontend.heapwalker.view.panel.PanelTitles;
import com.zendeno.frontend.viewstate.ResultState;
import com.zendeno.frontend.heapwalker.tree.DominatorTree;
import com.zendeno.frontend.heapwalker.tree.MergedReferences;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MergedDominatingReferences extends AbstractIncomingReferences {

    /**
     * Snapshot taken when a direction is deselected. It holds the superclass expansion state plus
     * the root's direct children. Only top-level nodes are stored; their subtrees stay attached to
     * them unless something else detaches them.
     */
    private static class DirectionSelectionState extends TreeUtils.ExpansionState {

        private List<ReferenceNode> savedNodes = new ArrayList<>();
        /**
         * Despite its name, this holds the data version passed in. The listener compares it with
         * getDataVersion before restoring.
         */
        private int savedDirection;

        public DirectionSelectionState(JTree tree, int direction) {
            super(tree);

            this.savedDirection = direction;

            // The model root must be a DefaultMutableTreeNode and each child a ReferenceNode, or
            // the casts throw.
            Enumeration children = ((DefaultMutableTreeNode) tree.getModel().getRoot()).children();
            while (children.hasMoreElements()) {
                savedNodes.add((ReferenceNode) children.nextElement());
            }
        }

        @Override
        public void restore(JTree tree, TreeUtils.PathTransformer offsetTransformer) {
            ReferenceTreeModel model = (ReferenceTreeModel) tree.getModel();
            ReferenceGroupNode root = model.getRootNode();
            // Swaps the current top-level nodes for the saved ones and fires a structure change.
            // Only then does the superclass restore expansion, so the expanded paths point at
            // nodes that are back in the model.
            root.removeAllChildren();
            for (ReferenceNode savedNode : savedNodes) {
                root.add(savedNode);
            }
            model.nodeStructureChanged(root);

            super.restore(tree, offsetTransformer);
        }
    }

    public static final String DIRECTION_DROPDOWN_NAME = "dominatorDirectionDropDown";

    /**
     * Serves as both the reference kind and the view id.
     */
    private static final String DOMINATING_KEY = "dominating";

    private JComboBox<DominatorDirection> directionDropDown;
    private DominatorDirection lastDirection;

    /**
     * One snapshot per direction, replaced on each deselection and emptied by clear.
     */
    private EnumMap<DominatorDirection, DirectionSelectionState> selectionHistory
        = new EnumMap<>(DominatorDirection.class);

    public MergedDominatingReferences(HeapWalkerHost heapWalkerHost, ViewContext context) {
        super(heapWalkerHost, context);

        setName("Merged dominating references");
    }

    @Override
    public void loadReferences() {
        HeapWalkerWindow window = getHost().getWindow();

        DominatorDirection direction = getDirection();
        DominatorSet set;
        // Each direction reads its own dominator set getter on the window. An unexpected direction
        // throws with its name.
        switch (direction) {
        case OBJECTS_TO_ROOTS:
            set = window.getObjectsToRootsDominators();
            break;
        case ROOTS_TO_OBJECTS:
            set = window.getRootsToObjectsDominators();
            break;
        default :
            throw new IllegalStateException(direction.name());
        }

        showReferences(set);
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        return new ReferencesCellRenderer(this);
    }

    @Override
    public void addLegend(ModelList modelList) {
        modelList.add(TreeHelper.createEntry(
            IconizedNodeBase.OBJECT_COUNT_ICON,
            FrontendMessages.getMessage("legend.referenced.top.level.objects"),
            FrontendMessages.getHtml("legend.referenced.top.level.objects.dominating",
                "The number of the the objects in the current object set that are prevented from being garbage collected exclusively by the selected path."
                    + " If you invoke the \"Use referenced objects\" selection action, this is the number of objects that will be in the new object set.")));
    }

    @Override
    protected String getReferenceKind() {
        return DOMINATING_KEY;
    }

    @Override
    protected String getReferencesLabel() {
        return FrontendMessages.getMessage("dominating.references.label");
    }

    @Override
    public void clear(boolean b) {
        super.clear(b);

        // With lastDirection null, the next isReloadNeeded check reports a change. With the
        // history empty, no old snapshot can be restored over new data.
        lastDirection = null;
        selectionHistory.clear();
    }

    @Override
    public void saveState(ResultState state) {
        super.saveState(state);

        // The direction is stored in the state's filter slot, where restoreState reads it back.
        state.setFilter(getDirection());
    }

    @Override
    protected boolean hasViewOptions() {
        return true;
    }

    @Override
    public String getViewId() {
        return DOMINATING_KEY;
    }

    @Override
    protected void createControls() {
        // Created before the superclass controls, so getDirection, which reads this dropdown,
        // works from that point on.
        directionDropDown = new JComboBox<>(DominatorDirection.values());
        directionDropDown.setRenderer(new CellRenderer());
        directionDropDown.setName(DIRECTION_DROPDOWN_NAME);

        super.createControls();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        getContentPanel().add(createTransitiveLegendPanel(), BorderLayout.SOUTH);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        directionDropDown.addItemListener(ev -> {
            // Events that arrive while isUpdating reports true are ignored entirely, including the
            // updateView call.
            if (!isUpdating()) {
                DominatorDirection selected = (DominatorDirection) ev.getItem();
                // JComboBox fires DESELECTED for the old item before SELECTED for the new one. For
                // example, switching from objects-to-roots to roots-to-objects first saves the
                // objects-to-roots tree. It then restores a roots-to-objects snapshot taken at the
                // current data version, or loads that direction fresh.
                switch (ev.getStateChange()) {
                case ItemEvent.SELECTED:
                    DirectionSelectionState selectionState = selectionHistory.get(selected);
                    if (selectionState != null && selectionState.savedDirection == getDataVersion()) {
                        // The identity path transformer keeps the saved expansion paths as they
                        // are.
                        selectionState.restore(getTree(), (path, model) -> path);
                    } else {
                        loadReferences();
                    }

                    break;
                case ItemEvent.DESELECTED:
                    selectionHistory.put(
                        selected,
                        new DirectionSelectionState(getTree(), getDataVersion()));
                    break;
                }

                // Runs after both event kinds, so one direction switch calls updateView twice.
                updateView();
            }
        });
    }

    @Override
    protected synchronized void dataLoaded(boolean onlyRoot) {
        super.dataLoaded(onlyRoot);

        // A root-only load records the direction that was loaded. Any other load clears it, which
        // makes isReloadNeeded report true until the next root-only load.
        if (onlyRoot) {
            lastDirection = getDirection();
        } else {
            lastDirection = null;
        }
    }

    @Override
    protected MergedReferences createMergedReferences(List<ProbeContext[]> probeLocations,
            ReferenceType referenceType, String heapId, String sessionId, HeapWalkerView heapWalkerView) {
        // The DominatorTree is built for whichever direction is selected at the moment of the
        // call.
        return new DominatorTree(probeLocations, referenceType, getDirection(), heapId, getReferencesLabel(), heapWalkerView);
    }

    @Override
    protected void restoreState(ResultState state) {
        super.restoreState(state);

        // lastDirection matches the restored dropdown value, so isReloadNeeded sees no direction
        // change from it.
        lastDirection = state.getFilter();
        directionDropDown.setSelectedItem(state.getFilter());
    }

    @Override
    protected boolean isReloadNeeded() {
        return super.isReloadNeeded() || lastDirection != getDirection();
    }

    @Override
    public void setControlsEnabled(boolean b) {
        super.setControlsEnabled(b);

        directionDropDown.setEnabled(b);
    }

    @Override
    public void addToolBarComponents(Box toolbar) {
        super.addToolBarComponents(toolbar);

        toolbar.add(directionDropDown);
    }

    public DominatorDirection getDirection() {
        return (DominatorDirection) directionDropDown.getSelectedItem();
    }

    @Override
    protected void addProperties(Map<String, String> properties) {
        // Uses the direction's toString output as the property value.
        properties.put("dominatorDirection", getDirection().toString());
    }

    /**
     * South panel with the transitive-references label and its help text, which links to the
     * biggest objects view help.
     */
    private JPanel createTransitiveLegendPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[]"));
        panel.setBackground(SwingLafUtils.getPanelBackground());

        JLabel transitiveLabel = new JLabel(FrontendMessages.getMessage("all.references.may.be.transitive.label"));

        HelpSupport.addLabelWithHelp(transitiveLabel, panel,
            FrontendMessages.getHtml("heapwalker.cumulated.dominating.references",
            "The reference arrows may not express a direct reference between the two classes, but "
            + "there may be other classes in between that hold non-dominating references. See the help on the "
            + "<a href=\"zendeno.heapWalker\">biggest objects view</a> for an explanation of dominating references."));

        return panel;
    }

    @Override
    protected TitleInfo getTitleInfo() {
        // Uses the superclass title when the host wants its default title, and otherwise a fixed
        // dominating-references title.
        if (getHost().usesDefaultTitle()) {
            return super.getTitleInfo();
        } else {
            return new TitleInfo(PanelTitles.DOMINATING, null, ViewDescriptor.DEFAULT);
        }
    }
}
