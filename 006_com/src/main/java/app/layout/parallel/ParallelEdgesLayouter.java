/*
 * Describes the parallel-edge layout as a set of user settings and applies them to one layout run.
 * createDefaultSettings builds the scope choice, the master-edge flag and the spacing options,
 * taking the spacing defaults from a fresh ParallelEdgesSettings. doLayout reads those settings
 * back, registers temporary scope and master-edge data providers on the graph, copies the spacing
 * values into the callback's settings object and runs the layout. Afterwards it removes its
 * temporary providers and puts back any scope provider that was registered before the run. The
 * graph's providers are therefore shared state that must be cleaned up after runLayout returns.
 */
package app.layout.parallel;

import app.layout.LayoutCallback;
import app.layout.ParallelEdgesSettings;
import app.layout3.EdgeRouter;
import app.layout3.Graph;
import app.linked.DataProvider;
import app.linked.TypedStore;
import app.swing.table.CellContext;
import app.table.SettingDependencies;

/**
 * Parallel edge layout. Parallel edges connect two graph vertices
 * with more than just one edge.
 * This module positions such edges so that they are clearly visible
 * as separate objects.
 */
public class ParallelEdgesLayouter extends AbstractLayouter
{
	private static final String KEY_PARALLEL_EDGES = "PARALLEL_EDGES";
	
	private static final String KEY_CONSIDER_EDGE_DIRECTION = "CONSIDER_EDGE_DIRECTION";
	private static final String KEY_USE_ADAPTIVE_LINE_DISTANCE = "USE_ADAPTIVE_LINE_DISTANCE";
	private static final String KEY_LINE_DISTANCE = "LINE_DISTANCE";
	private static final String KEY_JOINS_ENDS = "JOINS_ENDS";
	private static final String KEY_JOIN_DISTANCE = "JOIN_DISTANCE";
	private static final String KEY_USE_SELECTED_EDGES_AS_MASTER = "USE_SELECTED_EDGES_AS_MASTER";
	
	private static final String KEY_SCOPE = "SCOPE";
	
	private static final String SCOPE_ALL_EDGES = "ALL_EDGES";
	private static final String SCOPE_SELECTED_EDGES = "SELECTED_EDGES";
	private static final String SCOPE_AT_SELECTED_NODES = "AT_SELECTED_NODES";
	
	/**
	 * Order matters: addEnum selects by index, so the default index 0 makes ALL_EDGES the initial
	 * scope.
	 */
	private String[] scopeOptions = {
			SCOPE_ALL_EDGES,
			SCOPE_SELECTED_EDGES,
			SCOPE_AT_SELECTED_NODES
	};
	
	public ParallelEdgesLayouter()
	{
		super(KEY_PARALLEL_EDGES, "Sam Placeholder",
				"layout parallel edges");
	}
	
	
	
	public CellContext createDefaultSettings()
	{
		CellContext settingsBox = new CellContext(getName());
		SettingDependencies d = new SettingDependencies(settingsBox);
		ParallelEdgesSettings s = new ParallelEdgesSettings();
		
		settingsBox.addEnum(KEY_SCOPE, scopeOptions, 0);
		settingsBox.addBool(KEY_USE_SELECTED_EDGES_AS_MASTER, false);
		
		settingsBox.addBool(KEY_CONSIDER_EDGE_DIRECTION, s.isConsiderEdgeDirection());
		settingsBox.addBool(KEY_USE_ADAPTIVE_LINE_DISTANCE, s.isAdaptiveLineDistance());
		// The cast drops any fraction of the default value, and the setting is bounded to 0
		// through 50; the join distance below follows the same rule.
		settingsBox.addInt(KEY_LINE_DISTANCE, (int) s.getLineDistance(), 0, 50);
		settingsBox.addBool(KEY_JOINS_ENDS, s.isJoinEnds());
		settingsBox.addInt(KEY_JOIN_DISTANCE, (int) s.getJoinDistance(), 0, 50);
		
		// the join distance is only editable while joining ends is enabled
		d.enableOnValue(KEY_JOINS_ENDS, Boolean.TRUE, KEY_JOIN_DISTANCE);
		
		return settingsBox;
	}
	
	
	
	public void doLayout()
	{
		boolean synchronous = BackgroundTask.synchronous;
		
		CellContext context = getSettings();
		LayoutCallback callback = new ParallelEdgesCallback(this);
		
		Graph graph = getGraph();
	
		String scope = context.getString(KEY_SCOPE);
		// Captured before any provider is replaced so the caller's scope can be reinstated once
		// the layout finishes; null means none was registered.
		DataProvider originalEdgeScope = graph.getDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE);
		
		scopeSetup:
		{
			if(scope.equals(SCOPE_AT_SELECTED_NODES))
			{
				TypedStore selectedNodes = EdgeRouter.getSelectedNodes(graph);
				// Restricts the scope to edges that have at least one selected endpoint.
				graph.addDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE, new SelectedEndpointFilter(
						this, selectedNodes
					));
				if(!synchronous) break scopeSetup;
			}
			
			if(scope.equals(SCOPE_SELECTED_EDGES))
			{
				graph.addDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE,
						EdgeRouter.getSelectedEdges(graph));
				if(!synchronous) break scopeSetup;
			}
			
			// all edges: no scope restriction
			if(graph.getDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE) != null)
			{
				graph.removeDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE);
			}
		}
	
		// Master edges come from the current edge selection; the matching removal after the run
		// checks the same setting.
		if(context.getBool(KEY_USE_SELECTED_EDGES_AS_MASTER))
		{
			graph.addDataProvider(ParallelEdgesSettings.KEY_MASTER_EDGES,
					EdgeRouter.getSelectedEdges(graph));
		}
		
		callback.reset();
		callback.setEnabled(true);
		
		// The options are written into the callback's layouter object just before the run, so it
		// uses the current values from the settings box.
		ParallelEdgesSettings s = (ParallelEdgesSettings) callback.getLayouter();
		
		s.setAdjustmentEnabled(false);
		s.setConsiderEdgeDirection(context.getBool(KEY_CONSIDER_EDGE_DIRECTION));
		s.setAdaptiveLineDistance(context.getBool(KEY_USE_ADAPTIVE_LINE_DISTANCE));
		s.setLineDistance(context.getInt(KEY_LINE_DISTANCE));
		s.setJoinEnds(context.getBool(KEY_JOINS_ENDS));
		s.setJoinDistance(context.getInt(KEY_JOIN_DISTANCE));
		
		runLayout(
			callback,
			false
		);
	
		if(context.getBool(KEY_USE_SELECTED_EDGES_AS_MASTER))
		{
			graph.removeDataProvider(ParallelEdgesSettings.KEY_MASTER_EDGES);
		}
		
		// Removes whatever scope provider this run left in place, whichever branch set it, before
		// the original is restored.
		if(graph.getDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE) != null)
		{
			graph.removeDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE);
		}
		
		// restore the scope that was registered before the layout
		if(originalEdgeScope != null)
		{
			graph.addDataProvider(ParallelEdgesSettings.KEY_EDGE_SCOPE,
					originalEdgeScope);
		}
	}
}
