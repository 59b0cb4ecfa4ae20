/*
 * Extends the merged references step with a dominator direction and fixes the aggregation level to
 * classes. The direction's display text is appended both to the step name and to the exported
 * statistics attributes.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heapwalker.references.AggregationLevel;
import com.zendeno.frontend.heapwalker.references.DominatorDirection;

import java.util.List;

import org.jdom2.Element;

public class DominatorDescription extends MergedReferencesDescription {
    private DominatorDirection dominator;

    public DominatorDescription(List<Describable[]> refs, ReferenceFilter mode, DominatorDirection dominator, String direction, String descriptionKey, DescriptionContext ctx) {
        // Callers cannot choose the aggregation level; this step always passes classes up to the
        // superclass.
        super(refs, mode, AggregationLevel.CLASSES, direction, descriptionKey, ctx);
        this.dominator = dominator;
    }

    @Override
    protected void appendDescription(StringBuilder sb) {
        // The superclass first writes ", " and the filter mode's display name, so the full name
        // reads as label, mode, direction.
        super.appendDescription(sb);
        sb.append(", ");
        sb.append(ListUtil.toDisplayText(dominator.getDescription()));
    }

    @Override
    protected void fillStatistics(Element parent) {
        super.fillStatistics(parent);
        parent.setAttribute("dominatorDirection", ListUtil.toDisplayText(dominator.getDescription()));
    }
}
