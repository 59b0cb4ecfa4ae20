/*
 * Supplies the port objects and edge port markers that the graphml writer needs for an Overlay
 * graph. listPortEdges walks a node's Settings tree and collects ports from the settings it
 * reaches, while sourcePort and targetPort share findPort. findPort treats edges that the graph's
 * hierarchy records as inter-edges differently from ordinary edges. For a graph that is not an
 * Overlay, the collection is empty and both markers are null.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.canvas.EdgeRealizer;
import app.canvas.Overlay;
import app.canvas.ParentSettings;
import app.canvas.Settings;
import view.hierarchy.Link;
import app.graph.Edge;
import app.graph.GraphObject;
import app.graph.Node2;
import graphml.io.ElementMarker;
import app.graphml.io.write.PortCandidateSource;
import app.graphml.io.write.WriteContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class PortCandidateProvider implements PortCandidateSource {

	/**
	 * @inheritDoc
	 */
	public Collection listPortEdges(final Node2 node, final WriteContext context) {
		// The result stays empty when the graph is not an Overlay.
		final ArrayList support = new ArrayList();
		final GraphObject canvas = context.getGraph();
		if (canvas instanceof Overlay) {
			final Settings settings = ((Overlay) canvas).getNodeSettings(node);
			collectChildEdges(settings, support);
		}
		return support;
	}

	private void collectChildEdges(final Settings child,
			final Collection support) {
		final boolean strip = NodeRealizerSerializer.enabled;
		if (child instanceof ParentSettings) {
			final ParentSettings pns = (ParentSettings) child;
			final int cc = pns.getChildCount();
			// a parent contributes only the ports of its children
			int i = 0;
			do {
				if (i >= cc) {
					return;
				}
				collectChildEdges(pns.getChildAt(i), support);
				i++;
			} while (!strip);
		}
		// Leaf settings add their ports in index order, starting at 0.
		if (child.getPortCount() > 0) {
			final int cc = child.getPortCount();
			for (int i = 0; i < cc; i++) {
				support.add(child.getPort(i));
				if (strip) {
					return;
				}
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	public ElementMarker sourcePort(final Edge edge, final WriteContext context) {
		return findPort(edge, context, true);
	}

	/**
	 * @inheritDoc
	 */
	public ElementMarker targetPort(final Edge edge, final WriteContext context) {
		return findPort(edge, context, false);
	}

	/**
	 * sourceRealizing selects the source or the target end. For an inter-edge, the realizer's own
	 * port is used only when the hierarchy's end node is the edge's actual end node; otherwise the
	 * port comes from the inter-edge data, keyed first by the SOURCE_PORT or TARGET_PORT string
	 * and then by the hierarchy end node.
	 */
	private ElementMarker findPort(final Edge edge, final WriteContext context,
			final boolean sourceRealizing) {
		final GraphObject canvas = context.getGraph();
		if (canvas instanceof Overlay) {
			final EdgeRealizer realizer = ((Overlay) canvas)
					.getEdgeRealizer(edge);
			final Link hierarchy = ((Overlay) canvas).getHierarchy();
			if (hierarchy != null && hierarchy.hasInterEdge(edge)) {
				final Node2 sourceData = hierarchy.getSourceNodeOf(edge);
				if (sourceRealizing && sourceData == edge.getSourceNode()) {
					return DefaultLayoutConfiguration.sourcePortOf(realizer);
				}
				final Node2 targetData = hierarchy.getTargetNodeOf(edge);
				if (!sourceRealizing && targetData == edge.getTargetNode()) {
					return DefaultLayoutConfiguration.targetPortOf(realizer);
				}
				// When sourceRealizing is false this variable holds the target-port map, despite
				// its name; a missing map falls through to return null.
				final Map sourcePortData = (Map) hierarchy
						.getInterEdgeData(edge)
						.get(sourceRealizing
								? "HierarchyManager.InterEdgeData.SOURCE_PORT"
								: "HierarchyManager.InterEdgeData.TARGET_PORT");
				if (sourcePortData != null) {
					// The map values are cast to DefaultLayoutConfiguration; a node with no entry
					// yields null.
					return (DefaultLayoutConfiguration) sourcePortData
							.get(sourceRealizing ? (Object) sourceData
									: (Object) targetData);
				}
			} else {
				// Edges in a graph without a hierarchy, or not recorded as inter-edges, take their
				// port directly from their realizer.
				return sourceRealizing
						? DefaultLayoutConfiguration.sourcePortOf(realizer)
						: DefaultLayoutConfiguration.targetPortOf(realizer);
			}
		}
		return null;
	}

}
