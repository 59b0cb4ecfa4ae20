/*
 * Shows the merged incoming references of the current object set as a tree. reloadData loads the
 * snapshot for the selected display from the heap walker cache. Rendering uses a
 * ReferenceCellRenderer built from a GcRootIncomingRenderer and a ReferenceTypeRenderer, both
 * bound to this view.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;

import javax.swing.tree.TreeCellRenderer;

public class MergedIncomingView extends ReferenceTreeView
{
    /**
     * Returned as the view key; the first header uses the separate literal incoming.
     */
    private static final String MERGED_KEY = "mergedIn";

    public MergedIncomingView(ReferencesTab parent, HeapWalkerSection section)
    {
        super(parent, section);
        setName("Merged incoming references");
    }

    @Override
    public void reloadData()
    {
        HeapWalkerCache cache = getSettings().getCache();
        // The selected display is read at load time, so the tree shows data for whichever display
        // was selected at the last reload.
        loadSnapshot(cache.getIncomingReferences(getSelectedDisplay()));
    }

    @Override
    protected String getFirstHeader()
    {
        return "incoming";
    }

    @Override
    protected String getSecondHeader()
    {
        return HeapWalkerMessages.getString("incoming.references.label");
    }

    @Override
    protected TreeCellRenderer getTreeRenderer()
    {
        // A new renderer set is built each time this is called.
        return new ReferenceCellRenderer(this,
                                                       new GcRootIncomingRenderer(this),
                                                       new ReferenceTypeRenderer(this));
    }

    @Override
    public void addLegend(LegendSection legendBuilder)
    {
        // The size bar entry explains the count of objects reached along the selected path, which
        // the referenced objects action would turn into the new object set.
        legendBuilder.addEntry(LegendEntry.ofIcon(SizeBarIcon.NEGATIVE_ICON,
                                                   HeapWalkerMessages.getString("legend.referenced.top.level.objects"),
                                                   HeapWalkerMessages.getHtml("legend.referenced.top.level.objects.incoming",
                                                           "The number of the the objects in the current object set that are "
                                                           + "referenced along the selected path. "
                                                           + "If you invoke the \"Use referenced objects\" selection action, "
                                                           + "this is the number of objects that will be in the new object set.")));
    }

    @Override
    public String getKey()
    {
        return MERGED_KEY;
    }
}
