/*
 * Picks the renderer for each cell of a reference tree and forwards legend requests to it.
 * Class-recursive reference nodes go to a plain renderer. Other reference nodes go to the class or
 * field renderer that matches the view's current aggregation level. Placeholder nodes get a
 * "Calculating ..." label. Header, legend and footer calls follow the same mode choice. Legend
 * item collection goes to the active renderer only if that renderer is legend-aware.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.StyledTreeRenderer;
import com.welneria.framework.gui.quicksearch.CompositeSearchRenderer;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.TreeHighlightRenderer;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.references.view.ExpectingDataNode;

import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ReferenceCellRenderer extends CompositeSearchRenderer implements LegendAwareRenderer {

    private ReferenceTreeView2 view;

    private ReferenceNodeRenderer classRenderer;

    private ReferenceNodeRenderer fieldRenderer;

    private PlainRenderer recursiveRenderer;

    /**
     * One instance serves every placeholder node, since it keeps no per-node state.
     */
    private CalculatingRenderer calculatingRenderer = new CalculatingRenderer();

    public ReferenceCellRenderer(ReferenceTreeView2 view, ReferenceNodeRenderer classRenderer, ReferenceNodeRenderer fieldRenderer) {
        this.view = view;
        this.classRenderer = classRenderer;
        this.fieldRenderer = fieldRenderer;
        recursiveRenderer = new PlainRenderer(view);
    }

    protected ReferenceTreeView2 getView() {
        return view;
    }

    @Override
    protected TreeHighlightRenderer resolveRenderer(Object userObject) {
        if (userObject instanceof ReferenceNode) {
            // This check comes before the mode check, so recursive groups look the same in both
            // aggregation levels.
            if (((ReferenceNode)userObject).isAggregatedClassRecursive()) {
                return recursiveRenderer;
            }
            return getModeRenderer();
        }
        if (userObject instanceof ExpectingDataNode) {
            return calculatingRenderer;
        }
        // Any other object type throws with its class name, and that includes a plain tree node. A
        // null value would throw a NullPointerException here instead.
        throw new IllegalArgumentException(userObject.getClass().getName());
    }

    private ReferenceNodeRenderer getModeRenderer() {
        AggregationLevel selectedDisplay = view.getSelectedDisplay();
        switch (selectedDisplay) {
            case CLASSES:
                return classRenderer;
            case FIELD:
                return fieldRenderer;
        }
        // Only the two aggregation levels are mapped, and any other level throws.
        throw new IllegalStateException(selectedDisplay.name());
    }

    @Override
    public void addViewLegend(LegendSection builder) {
        getModeRenderer().addViewLegend(builder);
    }

    @Override
    public void addHeader(LegendSection builder) {
        getModeRenderer().addHeader(builder);
    }

    @Override
    public void addLegend(LegendSection builder) {
        getModeRenderer().addLegend(builder);
    }

    @Override
    public void addFooter(LegendSection builder) {
        getModeRenderer().addFooter(builder);
    }

    @Override
    public void collectLegendItems(DefaultMutableTreeNode rootNode, Set<Object> items) {
        // If the active renderer does not implement LegendAwareRenderer, no items are added.
        TreeHighlightRenderer activeRenderer = getActiveRenderer();
        if (activeRenderer instanceof LegendAwareRenderer) {
            ((LegendAwareRenderer)activeRenderer).collectLegendItems(rootNode, items);
        }
    }

    /**
     * Renderer for ExpectingDataNode placeholders. It ignores search updates and returns no search
     * terms.
     */
    private static class CalculatingRenderer extends StyledTreeRenderer implements TreeHighlightRenderer {

        @Override
        protected void customizeStyledLabel(JTree tree, Object nodeValue, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            setIcon(SessionPanel.expectingViewIcon);
            // The node value is replaced by fixed text, shown with the expecting-view icon.
            super.customizeStyledLabel(tree, "Calculating ...", selected, expanded, leaf, row, hasFocus);
        }

        @Override
        public void reset() {
            // nothing to reset
        }

        @Override
        public void update(SearchContext context, TreePath path) {
        }

        @Override
        public String[] getSearchTerms() {
            return new String[0];
        }
    }
}
