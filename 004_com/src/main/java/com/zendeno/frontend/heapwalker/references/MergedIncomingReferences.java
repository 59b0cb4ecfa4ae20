/*
 * Loads merged incoming references from the window using the current merge settings and shows
 * them. Cells are drawn by a ValueKind that combines an incoming-objects renderer with a
 * reference-type renderer. The legend explains the count of referenced top-level objects. Unlike
 * the dominating view, its reference kind, "incoming", and its view id, "mergedIn", are different
 * strings.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.legend.IconizedNodeBase;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;
import com.zendeno.frontend.heapwalker.ViewContext;
import com.zendeno.frontend.views.HeapWalkerWindow;
import com.zendeno.frontend.heap.view.HeapWalkerHost;

import javax.swing.tree.TreeCellRenderer;

public class MergedIncomingReferences extends AbstractIncomingReferences {

    private static final String MERGED_KEY = "mergedIn";

    public MergedIncomingReferences(HeapWalkerHost heapWalkerHost, ViewContext context) {
        super(heapWalkerHost, context);

        setName("Merged incoming references");
    }

    @Override
    public void loadReferences() {
        HeapWalkerWindow window = getHost().getWindow();
        // Merge settings are read on every load, so a changed setting takes effect on the next
        // loadReferences call.
        showReferences(window.getIncomingReferences(getMergeSettings()));
    }

    @Override
    protected String getReferenceKind() {
        return "incoming";
    }

    @Override
    protected String getReferencesLabel() {
        return FrontendMessages.getMessage("incoming.references.label");
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        // ValueKind receives this view and both renderers, and picks between the two renderers for
        // each node.
        return new ValueKind(this, new IncomingObjectsRenderer(this), new ReferenceTypeRenderer(this));
    }

    @Override
    public void addLegend(ModelList modelList) {
        modelList.add(TreeHelper.createEntry(IconizedNodeBase.OBJECT_COUNT_ICON,
            FrontendMessages.getMessage("legend.referenced.top.level.objects"),
            FrontendMessages.getHtml("legend.referenced.top.level.objects.incoming",
                "The number of the the objects in the current object set that are referenced along the selected path."
                    + " If you invoke the \"Use referenced objects\" selection action, this is the number of objects that will be in the new object set.")));
    }

    @Override
    public String getViewId() {
        return MERGED_KEY;
    }
}
