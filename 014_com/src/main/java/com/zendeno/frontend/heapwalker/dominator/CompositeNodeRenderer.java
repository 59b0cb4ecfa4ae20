/*
 * Renders each row of a merged reference tree by handing it to one of several renderers. Real
 * reference nodes go to a class-recursive renderer if they are marked that way. Other reference
 * nodes go to the class or field renderer, picked by the view's current aggregation mode at the
 * moment of the call. Placeholder nodes that are still being calculated get a fixed "Calculating
 * ..." label. Legend events go to the renderer for the current mode, so what they add or change
 * follows whichever mode is active when the event arrives.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.quicksearch.DelegatingSearchRenderer;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.quicksearch.SearchableRenderer;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.TreeLegendListener;
import com.zendeno.frontend.views.heap.walker.references.CalculatingNode;

import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Chooses a renderer for each node, and sends legend and highlight events on to the chosen
 * renderer.
 */
public class CompositeNodeRenderer extends DelegatingSearchRenderer implements TreeLegendListener
{
    /**
     * The view whose aggregation mode decides which of the two reference renderers is used.
     */
    private ReferencesView view;
    private ReferenceNodeRenderer classRenderer;
    private ReferenceNodeRenderer fieldRenderer;
    private ClassRecursiveNodeRenderer recursiveRenderer;
    /**
     * Shared by every placeholder row, since its output does not depend on the node.
     */
    private CalculatingRenderer calculatingRenderer = new CalculatingRenderer();

    public CompositeNodeRenderer(ReferencesView view, ReferenceNodeRenderer classRenderer,
                                 ReferenceNodeRenderer fieldRenderer)
    {
        this.view = view;
        this.classRenderer = classRenderer;
        this.fieldRenderer = fieldRenderer;
        recursiveRenderer = new ClassRecursiveNodeRenderer(view);
    }

    protected ReferencesView getView()
    {
        return view;
    }

    @Override
    protected SearchableRenderer getRenderer(Object value)
    {
        if (value instanceof ReferenceNode)
        {
            if (((ReferenceNode)value).isClassRecursive())
                return recursiveRenderer;
            return getActiveRenderer();
        } else if (value instanceof CalculatingNode)
            return calculatingRenderer;
        else
            throw new IllegalArgumentException(value.getClass().getName());
    }

    /**
     * Maps CLASSES to the class renderer and FIELD to the field renderer; any further mode is an
     * error, so a new mode needs a case here.
     */
    private ReferenceNodeRenderer getActiveRenderer()
    {
        AggregateMode aggregation = view.getAggregation();
        switch (aggregation)
        {
            case CLASSES:
                return classRenderer;
            case FIELD:
                return fieldRenderer;
            default:
                throw new IllegalStateException(aggregation.name());
        }
    }

    @Override
    public void onSectionAdded(LegendSection legendSection)
    {
        getActiveRenderer().onSectionAdded(legendSection);
    }

    @Override
    public void onSectionRemoved(LegendSection legendSection)
    {
        getActiveRenderer().onSectionRemoved(legendSection);
    }

    @Override
    public void onSectionSelected(LegendSection legendSection)
    {
        getActiveRenderer().onSectionSelected(legendSection);
    }

    @Override
    public void onSectionUpdated(LegendSection legendSection)
    {
        getActiveRenderer().onSectionUpdated(legendSection);
    }

    @Override
    public void highlightNodes(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> objects)
    {
        SearchableRenderer renderer = getCurrentRenderer();
        if (renderer instanceof TreeLegendListener)
        {
            ((TreeLegendListener)renderer).highlightNodes(defaultMutableTreeNode, objects);
        }
    }

    /**
     * Placeholder renderer: shows the waiting icon and a fixed text whatever the node holds, and
     * takes no part in quick search.
     */
    private static class CalculatingRenderer extends StyledTreeCellRenderer implements SearchableRenderer
    {
        @Override
        protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            setIcon(SessionView.expectingViewDataIcon);
            // The node value is replaced by fixed text, so the styled label never calls toString
            // on the placeholder.
            super.customizeStyledLabel(tree, "Calculating ...", selected, expanded, leaf, row, hasFocus);
        }

        @Override
        public void clearSearch()
        {
        }

        @Override
        public void applySearch(SearchCriteria searchCriteria, TreePath treePath)
        {
        }

        @Override
        public String[] getSearchTexts()
        {
            // An empty array means quick search finds nothing on placeholder rows.
            return new String[0];
        }
    }
}
