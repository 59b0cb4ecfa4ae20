/*
 * Accepts a node when either isNodeExcluded overload of the layout engine excludes it, or when a
 * movable-nodes provider exists and rejects it.
 */
package app.graph.layout2;

import app.graph.Diagram;
import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.ValueMapper;

/**
 * Accepts the nodes that the layout must not move.
 */
class MovableNodeFilter extends ValueMapper {
        private DataProvider labelProvider;
        private DataProvider nodeMovable;
        private Diagram graph;
	
	private final LayoutEngine layout;
    
        MovableNodeFilter (LayoutEngine layout, Diagram g) {
            this.layout= layout;
            this.graph = g;
            // Both providers are read once here, so providers registered on the graph after
            // construction are not seen.
            labelProvider = g.getDataProvider(LayoutEngine.NODE_LABEL_KEY);
            nodeMovable = g.getDataProvider(LayoutEngine.MOVABLE_NODES_KEY);
        }

        public boolean accepts(Object key) {
            // The unchecked cast means only Node3 keys may be passed.
            final Node3 n = (Node3)key;
            //nodes excluded by the layout engine
            return LayoutEngine.isNodeExcluded(layout, n, labelProvider, this.graph)
                 || LayoutEngine.isNodeExcluded(layout, n, labelProvider)
                 //nodes that are not movable
                 || (nodeMovable != null && !nodeMovable.accepts(n));
        }
    }
