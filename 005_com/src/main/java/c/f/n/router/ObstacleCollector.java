/*
 * Adds each node's bounds, grown by the global spacing margin and its own per-side spacing, to the
 * sink after the base obstacles, tagging each rectangle with a NodeRef. collectEdgeRefs later
 * reads the sink entries gathered for a node and stores the tagged nodes, minus those already
 * collected as its nodes, under NODE_CELLS.
 */
package c.f.n.router;

import app.geom.Rect2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.DecodeContext;
import app.layout.NodeSpacing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Adds the spacing-inflated node bounds as obstacles and records the
* overlapping nodes in the {@link NodeKeys} data of a node.
*
*/
class ObstacleCollector extends BaseObstacleCollector {

	/**
	 * Wrapping the node lets collectEdgeRefs tell this collector's rectangles apart from other
	 * sink entries with an instanceof check.
	 */
	private static class NodeRef {
		private final Node2 node;

		private NodeRef(Node2 node) {
			this.node = node;
		}

		static Node2 getNode(NodeRef nf) {
			return nf.node;
		}
	}

	/**
	* Collects the base obstacles and then inflates each node using node
	* specific spacing before appending the shapes to the sink.
	*/
	public void collectObstacles(final RouterContext ctx,
			final ObstacleSink sink) {
		final boolean bail = Config.bail;
		super.collectObstacles(ctx, sink);
		final DecodeContext decodeCtx = ctx.decodeContext();
		final double baseMargin = ctx.measure().spacing();
		// With no margin and no node spacing anywhere, no rectangle would grow, so the node pass
		// is skipped.
		if (baseMargin > 0 || (NodeSpacing.hasAnySpacing(decodeCtx))) {
			final NodeCursor it = decodeCtx.nodeCursor();
			while (it.valid()) {
				final Node2 candidate = it.node();
				final Rect2 bounds = decodeCtx.bounds(candidate);
				final NodeSpacing spacing = NodeSpacing.of(decodeCtx, candidate);
				if (baseMargin > 0 || !NodeSpacing.NONE.equals(spacing)) {
					// Example: x=10, width=20, margin 5, left 2, right 3 gives x=3 and width 35,
					// so the right edge is 38, which is 30+5+3.
					final Rect2 ibounds = new Rect2(bounds.x() - baseMargin
							- spacing.left, bounds.y() - baseMargin - spacing.top,
							bounds.width() + 2.0 * baseMargin + spacing.left
							+ spacing.right, bounds.height() + 2.0 * baseMargin
							+ spacing.top + spacing.bottom);
					sink().add(ibounds, new NodeRef(candidate));
				}
				// The cursor moves on before the bail check, so a skipped node still advances it.
				it.next();
				if (bail) {
					break;
				}
			}
		}
	}


	public void collectEdgeRefs(final NodeData node) {
		final boolean bail = Config.bail;
		final List sites = sink().collectedEdges(node);
		final List exclude = sink().collectedNodes(node);
		List exsites = new ArrayList();
		Iterator iter = sites.iterator();
		while (iter.hasNext()) {
			final Entry entry = ((Entry)iter.next());
			final Object value = entry.value();
			if (bail) return;
			if (value instanceof NodeRef) {
				final Node2 entryNode = NodeRef.getNode(((NodeRef)entry
						.value()));
				if (!exclude.contains(entryNode)) {
					exsites.add(entryNode);
					if (bail) break;
				}
			}
		}
		// Each call replaces the list stored for this node; the penalty classes read it back as
		// node cells.
		node.put(NodeKeys.NODE_CELLS,exsites);
	}
}
