/*
 * Describes merged reference chains restricted by a dominator selection. The aggregation level is
 * fixed to classes, and the base class output is extended in two places: the title gets the
 * dominator's name, and the XML gets a matching attribute.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.source.filter.selection.SelectionMode;
import com.zendeno.core.source.model.chain.ChainLink;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.views.objects.references.AggregationLevel;
import com.zendeno.frontend.sections.heapwalker.views.objects.references.DominatorSelection;

import java.util.List;

import org.jdom2.Element;

public class DominatorReferenceChain extends MergedReferenceChains {
    /**
     * Supplies the name used in both the title suffix and the dominatorDirection attribute.
     */
    private DominatorSelection dominator;

    public DominatorReferenceChain( List<ChainLink[]> referenceChains, SelectionMode selectionMode, DominatorSelection dominator,
                                    String direction, String mergedLabel, HeapWalkerView view ) {
        // Callers cannot choose the aggregation level here; every instance passes
        // AggregationLevel.CLASSES to the base.
        super( referenceChains, selectionMode, AggregationLevel.CLASSES, direction, mergedLabel, view );
        this.dominator = dominator;
    }


    @Override
    protected void appendDetails( StringBuilder builder ) {
        // The base call first writes ", " and the selection mode, so the dominator name always
        // comes last, as in "label, mode, dominator".
        super.appendDetails( builder );
        builder.append( ", " );
        builder.append( StringUtils.decapitalize( dominator.getName() ) );
    }


    @Override
    protected void writeAttributes( Element element ) {
        super.writeAttributes( element );
        // Uses the same decapitalized name as the title, so the saved XML and the displayed title
        // agree.
        element.setAttribute( "dominatorDirection", StringUtils.decapitalize( dominator.getName() ) );
    }
}
