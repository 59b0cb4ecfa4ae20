/*
 * A layout stage that, when applied to a graph, passes the whole graph to the enclosing
 * PartialLayouter's layoutPartialGraph; the given Layouter goes to the AbstractStage base.
 */
package com.welneria.label.placement;

import com.welneria.labeling.placement.AbstractStage;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.Layouter;

class BClosure2 extends AbstractStage {
    private final PartialLayouter outer;

    BClosure2(final PartialLayouter outer, Layouter layouter) {
        super(layouter);
        this.outer = outer;
    }

    protected void apply(LayoutGraph graph) {
        this.outer.layoutPartialGraph(graph);
    }
}
