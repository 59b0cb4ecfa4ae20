/*
 * Maps a graph node to ToggleIcons.SELECTED or UNSELECTED, depending on whether the panel's graph,
 * fetched on every call, currently selects it.
 */
package app.layout.parallel;

import app.layout2.ToggleIcons;
import app.linked.Node3;
import graph.transform.ValueMapper;

class ConstantLabelMapper extends ValueMapper
{

    private final OptionPanel panel;

    ConstantLabelMapper(OptionPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public Object map(Object arg)
    {
        Node3 node = (Node3) arg;
        return panel.getGraph().isNodeSelected(node) ? ToggleIcons.SELECTED : ToggleIcons.UNSELECTED;
    }

}
