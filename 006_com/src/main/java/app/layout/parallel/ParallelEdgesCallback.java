/*
 * Callback handed to the layout run by ParallelEdgesLayouter; it does nothing on each graph step
 * and accepts every step.
 */
package app.layout.parallel;

import app.layout.LayoutCallback;
import app.layout.LayoutGraph;

class ParallelEdgesCallback extends LayoutCallback
{
	private final ParallelEdgesLayouter owner;
	
	ParallelEdgesCallback(ParallelEdgesLayouter owner)
	{
		super();
		this.owner = owner;
	}
	
	protected void onGraphStep(LayoutGraph graph) {}

	protected boolean acceptsStep(LayoutGraph graph)
	{
		return true;
	}
}
