package graph.layout.directed;

import graph.centrality.SubgraphSplitter;
import app.layout.EdgeRouter;
import app.layout.LayoutGraph;
import app.layout2.ToggleLabels;
import app.linked.Node;

class MirrorLayouter extends ToggleLabels {
    public void layoutCore(LayoutGraph _pGraph) {
        // The anchor is looked up before the base layout runs, so it is found on the graph as it
        // stands before layout.
        Node _subnode = SubgraphSplitter.findAnchorNode(_pGraph);

        // The offset is read only after this call, so it reflects the anchor's final position.
        super.layoutCore(_pGraph);

        // Translates all nodes so that the anchor node's position becomes the origin
        double offsetX = -_pGraph.getX(_subnode);
        double offsetY = -_pGraph.getY(_subnode);

        EdgeRouter.translate(_pGraph, _pGraph.nodes(), offsetX, offsetY);
    }
}
