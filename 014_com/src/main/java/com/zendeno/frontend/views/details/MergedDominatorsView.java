/*
 * Adapts the merged-references step to dominator chains by fixing the aggregation level to
 * CLASSES. The dominator direction is appended to the inherited title description and added as an
 * extra XML attribute.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.dominator.AggregateMode;
import com.zendeno.frontend.heapwalker.dominator.DominatorDirection;

import java.util.List;

import org.jdom2.Element;

public class MergedDominatorsView extends MergedReferencesView {
    private DominatorDirection direction2;

    public MergedDominatorsView(List<AggregateKey[]> dominatorChains,
                                ReferenceMode selectionMode,
                                DominatorDirection direction,
                                String selection,
                                HeapWalkerView mainView) {
        // The selection string fills the parent's direction slot. It therefore becomes the
        // parent's "direction" attribute and the name of each node element it writes.
        super(dominatorChains, selectionMode, AggregateMode.CLASSES, selection, mainView);
        this.direction2 = direction;
    }

    @Override
    protected void appendDescription(StringBuilder sb) {
        super.appendDescription(sb);
        // The title becomes "Merged <selection>, <mode name>, <direction description>", with
        // "Multiple merged" at the start when there is more than one chain.
        sb.append(", ");
        sb.append(direction2.getDescription());
    }

    @Override
    protected void addAttributes(Element element) {
        super.addAttributes(element);
        element.setAttribute("dominatorDirection", direction2.getDescription());
    }
}
