/*
 * Contract for one layout step: prepare with a context, then apply with a node predicate.
 */
package layout.partial;

import core.graph.NodePredicate;
import core.layout.Layouter;

interface LayoutStage
{
	void prepare( LayoutContext l );
	void apply( LayoutContext l, NodePredicate partial );
	Layouter getLayouter();
}
