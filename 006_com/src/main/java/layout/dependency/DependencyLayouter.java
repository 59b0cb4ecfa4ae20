package layout.dependency;

import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.geom.Point2;
import app.layout.orthogonal.model.LayoutContext;
import app.transform.Stopwatch;

/**
 * 1. initializes the different layout stages considering
 *    the specified configuration
 * 2. executes the different layout stages
 */
public class DependencyLayouter {
	// modes decide if all or only one direction should be solved
	public static final int DIR_HORIZONTAL = 0;
	public static final int DIR_VERTICAL = 1;
	public static final int DIR_DEPTH = 2;
	public static final int DIR_ALL = 3;

	private LayoutContext graph;
	private AbstractRouter separator;
	private CostFunction costFunction;
	private int layoutMode = DIR_ALL;


	private boolean enabled = false;

	private int initDuration = 0;
	private int separateDuration = 0;
	private int dependencyDuration = 0;
	private int costDuration = 0;

	/** set the graph which is scheduled next and has to be in a consistent
	 * state.
	 * */
	public void setGraph(LayoutContext context) {
		graph = context;
	}

	public void setCostFunction(CostFunction function) {
		costFunction = function;
	}

	public void setSeparator(AbstractRouter router) {
		separator = router;
	}

	/** sets the layout mode to either DIR_HORIZONTAL, DIR_VERTICAL,
	 * DIR_DEPTH or DIR_ALL
	*/
	public void setLayoutMode(int mode) {
		layoutMode = mode;
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 The given store receives the result and has to belong to the
	 same graph that was set with setGraph.
	 */

	public void execute(TypedStore result) {
		Stopwatch timer = new Stopwatch();

		PathMatrix horizontal = new PathMatrix(0, graph);
		PathMatrix vertical = new PathMatrix(1, graph);

		initDuration = (int) timer.elapsed();
		timer.restart();

		// separate ranks
		if (separator != null) {
			separator.separate(graph, horizontal, vertical);
			separateDuration = (int) timer.elapsed();
			timer.restart();
		}
		// combine ranks
		costFunction.compute(graph, horizontal, vertical);
		dependencyDuration = (int) timer.elapsed();
		timer.restart();

		// serialize
		if (layoutMode != DIR_ALL) {
			NodeRealizerSerializer ns = new NodeRealizerSerializer();
			ns.setMode(layoutMode);
			ns.serialize(graph, horizontal, vertical);
			costDuration = (int) timer.elapsed();
		}

		// fill results in provider
		NodeCursor nc = graph.getGraph().nodes();
		while (nc.ok()) {
			Node3 n = nc.node();
			// The vertical matrix supplies x and the horizontal one y, yet the point is built as
			// (y, x), so the first coordinate holds the horizontal layer.
			int x = vertical.segmentFor(n).layer();
			int y = horizontal.segmentFor(n).layer();
			result.setObject(n, new Point2(y, x));
			nc.next();
		}

		// Matrices are released only after results are copied into the store.
		vertical.release();
		horizontal.release();
	}

	public static void logStage(PathMatrix p, String s) {
	}

	public int getInitDuration() {
		return this.initDuration;
	}
	public int getSeparateDuration() {
		return this.separateDuration;
	}
	public int getDependencyDuration() {
		return this.dependencyDuration;
	}
	public int getCostDuration() {
		return this.costDuration;
	}
}
