/*
 * Presents every inspection type in a tree grouped by category, next to a detail pane, and keeps
 * each shown inspection's calculation state in step with the model. Handlers are built lazily by
 * reflection when their tree item's content is first needed, and the bulk updates of calculation
 * and active state visit only handlers that already exist, so refreshing never instantiates one.
 * showInspection is the entry point for other code: it looks an inspection up by type and hands it
 * an action.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.PlaceholderPanel;
import com.welneria.framework.gui.ThemedScrollPane;
import com.welneria.framework.gui.lazy.LazyItem;
import com.welneria.framework.gui.lazy.LazyValue;
import com.welneria.framework.gui.navigation.ViewItem;
import com.welneria.framework.gui.navigation.ViewRegistry;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jidesoft.swing.JideSplitPane;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heapwalker.selection.CalculationSet;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.selection.SelectionState;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.base.SelectionPanel;
import com.zendeno.frontend.heapwalker.selection.base.actions.SelectionAction;
import com.zendeno.frontend.heapwalker.selection.panels.inspections.CalculationState;
import com.zendeno.frontend.inspection.InspectionCategory;
import com.zendeno.frontend.inspection.InspectionNode;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.inspection.InspectionHandler;
import com.zendeno.frontend.stacktrace.ExportableView;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class InspectionsTab extends SelectionPanel {

    public static final String INSPECTIONS_KEY = "inspections";

    /**
     * With proportional layout this single value is the share of the first pane, so the inspection
     * tree takes 40% of the width and the detail pane the remaining 60%.
     */
    private static final double[] PANE_PROPORTIONS = new double[] { 0.4 };

    private ViewRegistry inspectionList;

    public InspectionsTab(SelectionContext context) {
        super(context, true);
    }

    @Override
    protected SelectionAction getActions() {
        return getContext().getInspectionActions();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        inspectionList = createInspectionList();
        // Only the inspection tree and detail pane are shown, so both the inherited table pane and
        // notice pane stay hidden.
        getTablePane().setVisible(false);
        getNoticePane().setVisible(false);
    }

    private ViewRegistry createInspectionList() {
        ViewRegistry inspectionList = new ViewRegistry(50);
        // ArrayListMultimap keeps insertion order per key, so within a category the inspections
        // appear in InspectionType declaration order.
        Multimap<InspectionCategory, InspectionItem> inspectionsByCategory = ArrayListMultimap.create();
        for (InspectionType inspection : InspectionType.values()) {
            // handlers are created on demand through their (InspectionType, InspectionsTab) constructor
            inspectionsByCategory.put(inspection.getCategory(),
                    new InspectionItem(inspection, new LazyValue<>(() -> {
                        try {
                            return (InspectionHandler)inspection.getHandlerClass().getConstructor(InspectionType.class, InspectionsTab.class).
                                    newInstance(inspection, this);
                        }
                        catch(Exception ex) {
                            // Reflection throws checked exceptions that the supplier cannot
                            // declare, so they are wrapped; a handler class without the
                            // (InspectionType, InspectionsTab) constructor fails when its value is
                            // first requested, not while the list is built.
                            throw new RuntimeException(ex);
                        }
                    })));
        }
        // Categories are added in InspectionCategory declaration order; a category with no
        // inspections still gets a node, since the multimap returns an empty list for a missing
        // key rather than null.
        for (InspectionCategory category : InspectionCategory.values()) {
            inspectionList.addNode(new InspectionNode(category, inspectionsByCategory.get(category)));
        }
        inspectionList.setPlaceholder(new PlaceholderPanel(HeapWalkerMessages.getString("choose.inspection.label")));
        return inspectionList;
    }

    @Override
    protected void addButtons(Box box) {
        super.addButtons(box);
        box.add(new JLabel(HeapWalkerMessages.getString("available.inspections.label")));
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel content = new JPanel(new MigLayout("insets 0, wrap",
                "[grow]", "[grow]"));
        content.setBackground(EdtRunner.getBackgroundColor());
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        // The tree gets no horizontal scroll bar, and its viewport background is matched to the
        // panel so empty space blends in.
        ThemedScrollPane treeScrollPane = new ThemedScrollPane(inspectionList.getTree());
        treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        treeScrollPane.getViewport().setBackground(EdtRunner.getBackgroundColor());
        splitPane.addPane(treeScrollPane);
        JPanel detailPane = inspectionList.getDetailPanel();
        ComponentUtil.applyTo(detailPane, panel -> panel.setBorder(UIManager.getBorder("ScrollPane.border")));
        splitPane.addPane(detailPane);
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(PANE_PROPORTIONS);
        splitPane.setOpaque(true);
        splitPane.setBackground(EdtRunner.getBackgroundColor());
        // Continuous layout redraws both panes while the divider is being dragged.
        splitPane.setContinuousLayout(true);
        content.add(splitPane, "grow");
        return content;
    }

    @Override
    protected Action createPrimaryAction() {
        return null;
    }

    @Override
    protected MenuBuilder createSummaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createDetailModel() {
        return null;
    }

    @Override
    public ExportableView createDataSource() {
        return null;
    }

    public void refreshInspections() {
        // The model may have no calculation set yet, in which case every created inspection is
        // marked NONE. Example: with a set containing one inspection's key, that inspection
        // becomes CALCULATED and all other created ones NONE.
        CalculationSet calculations = getContext().getModel().getCalculations();
        forEachInspection(inspection -> {
            CalculationState state;
            if (calculations != null && calculations.contains(inspection.getKey())) {
                state = CalculationState.CALCULATED;
            }
            else {
                state = CalculationState.NONE;
            }
            inspection.setCalculationState(state);
        });
    }

    /**
     * A null operation does nothing, items that are not inspection items are skipped, and items
     * whose handler has not been created yet are skipped so visiting never triggers reflection.
     */
    private void forEachInspection(InspectionVisitor operation) {
        if (operation != null) {
            for (ViewItem view : inspectionList.getItems()) {
                if (view instanceof InspectionItem) {
                    InspectionItem item = (InspectionItem)view;
                    if (item.isCreated()) {
                        operation.visit((InspectionHandler)item.getContent());
                    }
                }
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The tab's active flag is passed to each created handler as its visible state.
        forEachInspection(inspection -> inspection.setVisibleState(active));
    }

    @Override
    public void setVisibleState(boolean visible) {
        super.setVisibleState(visible);
        // Becoming visible or hidden re-reads the calculation state for the created handlers.
        refreshInspections();
    }

    @Override
    public void restoreState(SelectionState state) {
        super.restoreState(state);
        // After restoring, the tab is activated, which sets every created handler's visible state
        // to true, and then the tree is refreshed.
        setActive(true);
        inspectionList.refresh();
    }

    @Override
    public void onAppear() {
        super.onAppear();
        refreshInspections();
    }

    public void showInspection(InspectionType type, SelectionAction action) {
        // Lookup by type requests the item's content without the isCreated check that the bulk
        // updates use.
        InspectionHandler inspection = findInspectionPanel(type);
        if (inspection != null) {
            inspection.setAction(action);
        }
        else {
            // When no item matches, the user gets a message naming the missing type and the action
            // is dropped.
            Resources.showMessage(this, HeapWalkerMessages.getString("inspection.0.not.found.alert", type), null, 0);
        }
    }

    private InspectionHandler findInspectionPanel(InspectionType type) {
        for (ViewItem view : inspectionList.getItems()) {
            if (view instanceof InspectionItem) {
                InspectionItem item = (InspectionItem)view;
                // Enum constants are compared by identity; the first matching item wins, and null
                // means no item carries this type.
                if (item.inspection == type) {
                    return (InspectionHandler)item.getContent();
                }
            }
        }
        return null;
    }

    /**
     * Callback used by forEachInspection for each handler that already exists.
     */
    private interface InspectionVisitor {
        void visit(InspectionHandler inspection);
    }

    private static class InspectionItem extends LazyItem<InspectionHandler> {

        /**
         * Kept so findInspectionPanel can match items by type; the item's title is the type's
         * toString.
         */
        private InspectionType inspection;

        public InspectionItem(InspectionType inspection,
                              LazyValue<? extends InspectionHandler> handler) {
            super(inspection.toString(), handler);
            this.inspection = inspection;
        }

    }
}
