/*
 * Shows every inspection type in a tree grouped by category on one side of a split pane, with the
 * content panel for the chosen inspection on the other side. Each inspection's panel is built by
 * reflection from its handler class, inside a lazy value, not while the tree is built. The
 * lifecycle callbacks walk the enabled entries. Opening the tab or changing data recomputes each
 * entry's calculated status from the inspection cache, and refresh passes the enabled flag on and
 * then resets the tree. showInspection looks up an entry by type and asks it to run.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.LazyValue;
import com.welneria.framework.gui.PlaceholderPanel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.nodes.ItemNode;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeItem;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.ui.base.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.inspection.type.InspectionCategory;
import com.zendeno.frontend.inspection.type.InspectionNode;
import com.zendeno.frontend.inspection.type.InspectionStatus;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.panel.InspectionBase;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Panel to display the heap walker inspections.
 */
public class InspectionsTab extends BaseViewPanel {

    public static final String INSPECTIONS_ID = "inspections";

    /**
     * One proportion for two panes: the tree pane gets 40% of the split and the content panel gets
     * the rest.
     */
    private static final double[] SPLIT_PROPORTIONS = new double[] { 0.4 };

    /**
     * Holds both the navigation tree and the content panel; built in initButtons and read by
     * createContentPanel and by each lookup below.
     */
    private TreeBase treeBase;

    public InspectionsTab(ProfileView model) {
        super(model, true);
    }

    @Override
    protected ViewAction createAction() {
        return getHeapWalker().getSixthTab();
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        // createContentPanel, visitInspections and findInspection all read treeBase, so it has to
        // exist from here on.
        treeBase = createButtonPanel();
        // This tab has no use action or menu of its own, so both inherited buttons are hidden.
        getUseButton().setVisible(false);
        getMenuButton().setVisible(false);
    }

    private TreeBase createButtonPanel() {
        TreeBase t = new TreeBase(50, null);

        // ArrayListMultimap keeps insertion order per key, so the entries in a category follow
        // InspectionType declaration order, and get returns an empty list for a category with no
        // inspections.
        Multimap<InspectionCategory, InspectionEntry> inspections = ArrayListMultimap.create();
        for (final InspectionType inspection : InspectionType.values()) {
            // each inspection panel is created lazily through its handler class
            inspections.put(inspection.getCategory(), new InspectionEntry(inspection, new LazyValue<>(() -> {
                try {
                    // The handler class must declare a public constructor taking (InspectionType,
                    // InspectionsTab). A reflection failure surfaces as a RuntimeException from
                    // the lazy value when it is first read, not while the tree is built.
                    return (InspectionBase) inspection.getHandlerClass().getConstructor(InspectionType.class, InspectionsTab.class).newInstance(inspection, this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            })));
        }

        // One tree node per category, in InspectionCategory declaration order, added even when a
        // category has no entries.
        for (InspectionCategory category : InspectionCategory.values()) {
            t.addNode(new InspectionNode(category, inspections.get(category)));
        }

        // Shown in the content area until an inspection is picked.
        PlaceholderPanel label = new PlaceholderPanel(HeapWalkerMessages.getString("choose.inspection.label"));
        t.setPlaceholder(label);
        return t;
    }

    @Override
    protected void addButtons(Box box) {
        super.addButtons(box);
        box.add(new JLabel(HeapWalkerMessages.getString("available.inspections.label")));
    }

    @Override
    protected JPanel createContentPanel() {

        // A single growing cell with no insets, so the split pane fills the whole tab.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());

        final JideSplitPane splitPane = new JideSplitPane(1);

        {
            ScrollPane tp = new ScrollPane(treeBase.getTree());
            tp.setHorizontalScrollBarPolicy(ScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            tp.getViewport().setBackground(SwingUtils.getControlBackgroundColor());
            splitPane.addPane(tp);
        }

        {
            JPanel componentsPane = treeBase.getContentPanel();
            // Each component reached by forEachComponent gets the look-and-feel scroll pane
            // border, framing the inspection panels like the tree's scroll pane.
            ComponentHelper.forEachComponent(componentsPane, c -> {
                c.setBorder(UIManager.getBorder("ScrollPane.border"));
            });
            splitPane.addPane(componentsPane);
        }

        // Proportional layout keeps the 40/60 split as the tab is resized, instead of fixed pixel
        // sizes.
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(SPLIT_PROPORTIONS);
        splitPane.setOpaque(true);
        splitPane.setBackground(SwingUtils.getControlBackgroundColor());
        splitPane.setContinuousLayout(true);

        panel.add(splitPane, "grow");

        return panel;
    }

    @Override
    protected Action getDefaultAction() {
        // This tab has no default action, toolbar menu models or object set of its own.
        return null;
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return null;
    }

    @Override
    public BasePanel getObjectSet() {
        return null;
    }

    public void showProgress() {
        final HeapWalkerCache myHeapWalkerCache = getHeapWalker().getContext().getInspectionCache();
        visitInspections(inspection -> {
            InspectionStatus status;
            // An inspection is CALCULATED only when a cache exists and already holds a result for
            // its cache key. Without a cache, every enabled inspection is set to NONE.
            if (myHeapWalkerCache != null && myHeapWalkerCache.isCalculated(inspection.getCacheKey())) {
                status = InspectionStatus.CALCULATED;
            } else {
                status = InspectionStatus.NONE;
            }
            inspection.setStatus(status);
        });
    }

    /**
     * Calls visitor with the panel of each enabled inspection entry, skipping category nodes and
     * any other tree items; a null visitor does nothing.
     */
    public void visitInspections(InspectionVisitor visitor) {
        if (visitor != null) {
            for (TreeItem item : treeBase.getNodes()) {
                if (item instanceof InspectionEntry) {
                    InspectionEntry entry = (InspectionEntry) item;
                    if (entry.isEnabled()) {
                        InspectionBase inspection = (InspectionBase) entry.getItem();
                        visitor.visit(inspection);
                    }
                }
            }
        }
    }

    @Override
    public void updateEnabled(boolean busy) {
        super.updateEnabled(busy);
        // The same flag is forwarded to every enabled inspection's button.
        visitInspections(inspection -> inspection.setButtonEnabled(busy));
    }

    @Override
    public void onDataChanged(boolean visible) {
        super.onDataChanged(visible);
        // Cached results may differ after the data changes, so the statuses are recomputed.
        showProgress();
    }

    @Override
    public void onRefresh(StepMarker selection) {
        super.onRefresh(selection);
        // Controls are enabled first and then the tree is reset.
        updateEnabled(true);
        treeBase.reset();
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Recomputed on open so the tree reflects inspections already present in the cache.
        showProgress();
    }

    /**
     * Runs the inspection of the given type, passing backAction on to it, or shows a not-found
     * message when no entry has that type.
     */
    public void showInspection(InspectionType type, ViewAction backAction) {
        InspectionBase inspection = findInspection(type);
        if (inspection != null) {
            inspection.requestRun(backAction);
        } else {
            String msg = HeapWalkerMessages.getString("inspection.0.not.found.alert", type);
            DialogUtil.showMessage(InspectionsTab.this, msg, null, 0);
        }
    }

    /**
     * Linear scan returning the panel of the first entry whose type matches by identity, or null.
     * Unlike visitInspections, this also finds disabled entries.
     */
    private InspectionBase findInspection(InspectionType type) {
        for (TreeItem item : treeBase.getNodes()) {
            if (item instanceof InspectionEntry) {
                InspectionEntry entry = (InspectionEntry) item;
                if (entry.inspection == type) {
                    return (InspectionBase) entry.getItem();
                }
            }
        }
        return null;
    }

    /**
     * Tree leaf tying an inspection type to its lazily built panel; the label is the type's
     * toString, and the type is kept for findInspection.
     */
    private static class InspectionEntry extends ItemNode<InspectionBase> {
        private InspectionType inspection;

        public InspectionEntry(InspectionType inspection, LazyValue<? extends InspectionBase> nameProvider) {
            super(inspection.toString(), nameProvider);
            this.inspection = inspection;
        }
    }

    /**
     * Callback used by visitInspections for each enabled inspection panel.
     */
    private interface InspectionVisitor {
        void visit(InspectionBase inspection);
    }
}
