/*
 * A stage that does nothing in either step and reports no layouter, returning null.
 */
package layout.partial;

import core.graph.NodePredicate;
import core.layout.Layouter;

class NoOpStage implements LayoutStage
{
	public void prepare( LayoutContext l )
	{
	}

	public void apply( LayoutContext l, NodePredicate partial )
	{
	}

	public Layouter getLayouter()
	{
		return null;
	}
}
