/*
 * Merged incoming-references view. Reload asks the session's heap analysis for the merged incoming
 * tree, built for the current aggregation mode, and installs it. Rows are drawn by a composite
 * renderer: the GC-root renderer in class mode, and the reference-type renderer in field mode. The
 * legend adds one entry that explains the count column.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.views2.HeapWalkerView;
import com.zendeno.frontend.views.heap.walker.ReferencesPanel;

import javax.swing.tree.TreeCellRenderer;

public class MergedIncomingReferences extends AbstractDominatorView
{
    /**
     * Identifier returned by getIdentifier; it tells this view apart from the outgoing view
     * ("mergedOut").
     */
    private static final String NAME = "mergedIn";

    public MergedIncomingReferences(ReferencesPanel referencedClasses, HeapWalkerView heapWalkerView)
    {
        super(referencedClasses, heapWalkerView);
        setName("Merged incoming references");
    }

    @Override
    public void reload()
    {
        // The tree depends on getAggregation(), so after the mode changes the tree must be
        // reloaded to match.
        setTreeModel(getProfilingSession().getHeapAnalysis().getMergedIncoming(getAggregation()));
    }

    @Override
    protected String getRequestTitle()
    {
        return "incoming";
    }

    @Override
    protected TreeCellRenderer createCellRenderer()
    {
        // The same view is given to all three renderers, so percentages and labels use this view's
        // aggregation and measurements.
        return new CompositeNodeRenderer(this, new GcRootRenderer(this), new ReferenceTypeRenderer(this));
    }

    @Override
    public void addLegendEntries(LegendSection legendSection)
    {
        // This entry describes the count column and is added in every aggregation mode.
        legendSection.addEntry(LegendEntry.ofIcon(DescriptionKeys.instanceCountIcon, "Referenced top-level objects",
                "The number of the the objects in the current object set that are referenced along the selected path. " +
                        "If you invoke the \"Use referenced objects\" selection action, this is the number of objects " +
                        "that will be in the new object set."));
    }

    @Override
    public String getIdentifier()
    {
        return NAME;
    }
}
