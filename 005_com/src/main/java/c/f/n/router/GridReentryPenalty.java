package c.f.n.router;

import app.layout.grid.GridSystem;

import java.util.Arrays;

/**
* Applies a fixed penalty whenever a partition grid cell is re-entered.
*
*/
class GridReentryPenalty extends PenaltyBase {
	private double penaltyWeight;
	private boolean enabled;
	private GridSystem gridSystem;

	protected void reset() {
		super.reset();
		this.gridSystem = null;
	}

	protected void setup(final RouterContext ctx) {
		super.setup(ctx);
		this.gridSystem = GridSystem.forContext(ctx.decodeContext());
	}

	protected void prepare(final RoutingStep step) {
		super.prepare(step);
		this.penaltyWeight = this.step().settings().weights().gridReentry();
		// Needs a grid for this context and a positive weight.
		this.enabled = ((this.gridSystem != null) && penaltyWeight > 0);
	}

	/**
	* Fills the supplied drains with the configured grid reentry weight
	* whenever the state moves back across a grid cell.
	*
	* @param state search state being inspected
	* @param enter the entered node
	* @param drains the shared per-unit drains
	* @param extras the non expandable extras
	*/
	void applyPenalty(final RouteState state, final NodeData enter,
		final PathNode[] obstacles, final RouteEdge[] path, final double[] drains,
		final double[] extras) {
		double total = 0.0d;
		if (this.enabled) {
			// States without a side never pay this penalty.
			if (state.side() != null
				&& crossesCellBoundary(state, enter)) {
				total = this.penaltyWeight;
			}
		}
		this.reportFill("punish reentering partition grid cells", total, false);
		if (total > 0) {
			Arrays.fill(drains, total);
		}
	}

	/**
	* Decides if the move from the state's node to the entered node goes
	* against the direction from start cell to end cell, or away from the
	* end cell when both lie in the same column or row.
	*/
	private boolean crossesCellBoundary(final RouteState state,
		final NodeData enter) {
		// Only the first start node and the first end node define the travel direction.
		final NodeData start = this.step().startNode(0);
		final int startCol = this.cellColumn(start);
		final int startRow = this.cellRow(start);
		final NodeData end = this.step().endNode(0);
		final int endCol = this.cellColumn(end);
		final int endRow = this.cellRow(end);
		final NodeData prev = state.node();

		// Columns and rows are checked independently, and any one match is enough. Example: with
		// start column 1 and end column 4, a move from column 3 to column 2 is penalized.
		return ((startCol < endCol) && (cellColumn(enter) < cellColumn(prev)))
			|| ((startCol > endCol) && (cellColumn(enter) > cellColumn(prev)))
			|| ((startCol == endCol) && (cellColumn(prev) > endCol) && (cellColumn(prev) > cellColumn(enter)))
			|| ((startCol == endCol) && (cellColumn(prev) < endCol) && (cellColumn(prev) < cellColumn(enter)))
			|| ((startRow < endRow) && (cellRow(enter) < cellRow(prev)))
			|| ((startRow > endRow) && (cellRow(enter) > cellRow(prev)))
			|| ((startRow == endRow) && (cellRow(prev) > endRow) && (cellRow(prev) > cellRow(enter)))
			|| ((startRow == endRow) && (cellRow(prev) < endRow) && (cellRow(prev) < cellRow(enter)));
	}

	private int cellColumn(final NodeData node) {
		final Integer col = (Integer)node.get(NodeKeys.COLUMN);
		// A node without a column or row reads as -1 and is compared like any other index.
		return (col!=null ? col.intValue():-1);
	}

	private int cellRow(final NodeData node) {
		final Integer row = (Integer)node.get(NodeKeys.ROW);
		return (row!=null ? row.intValue():-1);
	}
}
