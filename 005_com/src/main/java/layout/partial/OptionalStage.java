/*
 * Runs the wrapped layouter on the context graph when one was given. A null layouter makes apply
 * do nothing, and the partial predicate is never used.
 */
package layout.partial;

import core.graph.NodePredicate;
import core.layout.Layouter;

class OptionalStage implements LayoutStage
{
	private final Layouter layouter;

	OptionalStage( Layouter layouter )
	{
		this.layouter = layouter;
	}

	public void prepare( LayoutContext l )
	{
	}

	public void apply( LayoutContext l, NodePredicate partial )
	{
		if( this.layouter != null )
			this.layouter.doLayout( l.getGraph() );
	}

	public Layouter getLayouter()
	{
		return layouter;
	}
}
