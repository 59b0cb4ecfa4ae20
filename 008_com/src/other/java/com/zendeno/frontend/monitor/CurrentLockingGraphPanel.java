/*
 * Graph panel for the current locking state. updateData moves to the event thread and, under the
 * shared lock, replaces frames with the response's monitor entries and rebuilds the graph. After
 * each build, onGraphBuilt paints both ends of every collected edge in the contention color and
 * sets graphChanged. Nothing in this class clears that flag again.
 */
package com.zendeno.frontend.monitor;

import com.welneria.obf.centrality.TraversalUtil;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.zendeno.core.comm.response.MonitorResponse;
import com.zendeno.frontend.GuiHelper;

public class CurrentLockingGraphPanel extends MonitorGraphPanel {

	private boolean graphChanged = false;

	public CurrentLockingGraphPanel(MonitorPanel panel) {
		super(panel);
		setToolbar(new MonitorToolbar(this));
	}

	@Override
	public void updateData(final MonitorResponse response) {
		GuiHelper.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// Holding lock makes the frames swap and the rebuild one step for other code that
				// synchronizes on it.
				synchronized (lock) {
					frames = response.getMonitorEntries();
					rebuildGraph();
				}
			}
		});
	}

	@Override
	protected String getGraphName() {
		return "Current locking graph";
	}

	public boolean isGraphChanged() {
		return graphChanged;
	}

	@Override
	protected void onGraphBuilt() {
		// colors the source and target node of every collected edge with the contention color
		EdgeList edges = TraversalUtil.collectEdges(graph, false);
		// With no edges, nothing is colored and graphChanged keeps its old value.
		if (edges.size() > 0) {
			// two edges with the same source and target are left uncolored
			if (edges.size() == 2 && edges.first().getSource() == edges.last().getSource()
						&& edges.first().getTarget() == edges.last().getTarget()) {
				return;
			}
			// Example: edges A→B and C→D set the flag and color A, B, C and D, while exactly two
			// edges both A→B return above without setting it.
			graphChanged = true;
			EdgeCursor cursor = edges.cursor();
			while (cursor.valid()) {
				Edge edge = cursor.current();
				graph.getNode(edge.getSource()).setColor(contentionColor);
				graph.getNode(edge.getTarget()).setColor(contentionColor);
				cursor.next();
			}
		}
	}

}
