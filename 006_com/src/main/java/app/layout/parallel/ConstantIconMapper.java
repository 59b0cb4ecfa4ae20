/*
 * Maps a graph node to ToggleLabels.SELECTED or UNSELECTED according to whether the panel's graph,
 * looked up on each call, has it selected.
 */
package app.layout.parallel;

import app.layout2.ToggleLabels;
import app.linked.Node3;
import graph.transform.ValueMapper;

class ConstantIconMapper extends ValueMapper
{
	private final OptionPanel panel;

	ConstantIconMapper(OptionPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public Object map(Object arg)
	{
		Node3 node = (Node3) arg;
		return panel.getGraph().isNodeSelected(node) ? ToggleLabels.SELECTED : ToggleLabels.UNSELECTED;
	}
}
