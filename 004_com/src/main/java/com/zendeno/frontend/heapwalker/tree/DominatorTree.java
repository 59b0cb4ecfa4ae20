/*
 * Extends the merged-references selection with a dominator direction. The aggregation level is
 * always ItemKind.CLASSES. The direction is added to both the displayed title and the XML tree
 * element. The panel, HTML export and reference-chain XML all come unchanged from
 * MergedReferences.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.config.heap.references.ReferenceLink;
import com.zendeno.core.config.heapwalker.selection.SelectionMode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.graph.DominatorDirection;
import com.zendeno.frontend.views.heapwalker.model.references.graph.ItemKind;

import java.util.List;

import org.jdom2.Element;

public class DominatorTree extends MergedReferences
{
    /**
     * Dominator direction chosen by the caller, kept apart from the referenceDirection string that
     * the superclass stores and uses for element names.
     */
    private DominatorDirection direction2;



    public DominatorTree (
            final List<ReferenceLink[]> references,
            final SelectionMode selectionMode,
            final DominatorDirection direction,
            final String referenceDirection,
            final String itemName,
            final HeapWalkerView heapWalkerView)
    {
        // Passes CLASSES as the aggregation level whatever the caller wants, so the
        // aggregationLevel XML attribute written by the superclass is always the CLASSES name.
        super(references, selectionMode, ItemKind.CLASSES, referenceDirection, itemName, heapWalkerView);

        this.direction2 = direction;
    }



    @Override
    protected void appendSelectionMode (final StringBuilder titleBuilder)
    {
        // The superclass appends ", " plus the selection mode first, so the title ends with the
        // selection mode name followed by ", " and this direction's display text.
        super.appendSelectionMode(titleBuilder);

        titleBuilder.append(", ");
        titleBuilder.append(ArgumentSplitter.toDisplayText(direction2.getName()));
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // Uses the same display-text form of the direction as the title, so the XML value matches
        // what the user saw.
        treeElement.setAttribute("dominatorDirection", ArgumentSplitter.toDisplayText(direction2.getName()));
    }
}
