package c.f.n.router;

import app.geom.Rect2;
import app.graph.Node2;
import app.layout.NodeSpacing;
import app.layout.Side;

import java.util.List;

/**
* Punishes routes whose source and target node bounds intersect
* when the route crosses the expanded target bounds.
*
*/
class EndpointIntersectPenalty extends PenaltyBase implements PenaltyStage {
	private double margin;
	private double penaltyValue;
	private boolean active;
	private Span sourceXRange;
	private Span targetXRange;
	private Span expandedXRange;
	private Span expandedYRange;
	private static final double EPSILON = 1.0E-6;


	protected void setup(final RouterContext ctx) {
		super.setup(ctx);
		// The global spacing is read once per context and added on every side of the target
		// bounds.
		this.margin = this.routerContext().measure().spacing();
	}

	protected void reset() {
		super.reset();
		this.sourceXRange = null;
		this.targetXRange = null;
		this.expandedXRange = null;
		this.expandedYRange = null;
	}

	protected void prepare(final RoutingStep step) {
		this.active = this.boundsIntersect();
		if (this.active) {
			final Rect2 bounds = step.targetNode().bounds();
			final NodeSpacing spacing = NodeSpacing.of(this.routerContext()
					.decodeContext(), step.edge().target());
			// sourceXRange holds the target's horizontal extent and targetXRange its vertical
			// extent.
			this.sourceXRange = new Span(bounds.x(), bounds.x() + bounds.width());
			this.targetXRange = new Span(bounds.y(), bounds.y() + bounds.height());
			// Example: x 100, width 40, margin 5, left spacing 3 and right spacing 2 give 92 to
			// 147.
			this.expandedXRange = new Span(bounds.x() - this.margin - spacing.left,
					bounds.x() + bounds.width() + this.margin + spacing.right);
			this.expandedYRange = new Span(bounds.y() - this.margin - spacing.top,
					bounds.y() + bounds.height() + this.margin + spacing.bottom);
			// Capped at twice the intersect scale: weight 5 and scale 1 give 2.
			this.penaltyValue = Math.min(step.settings().weights().nodeEdgeWeight(),
					2.0 * step.settings().weights().intersectScale());
		}
		// Registered even when the bounds don't intersect; route then blocks every state.
		step.registry().register((PenaltyStage) this);
	}

	protected void onExit(final RoutingStep step) {
		super.onExit(step);
		this.step().registry().unregister((PenaltyStage) this);
	}

	protected void onEntry(final RoutingStep step) {
		super.onEntry(step);
		this.step().registry().unregister((PenaltyStage) this);
	}

	/**
	* Returns the constant penalty when the state reaches the target and
	* crosses its expanded bounds.
	*
	* @param state the current search state
	* @return the penalty
	*/
	protected double penalty(final RouteState state) {
		if (this.active && (state.prev() == null || !state.prev().isBlocked()) && this.touchesTarget(state.node())
				&& this.targetsSourceSide(state) && this.crossesExpanded(state)) {
			this.report("HEUR Punish intersecting source and target",
					this.penaltyValue, true);
			return this.penaltyValue;
		}

		return 0.0;
	}

	/**
	* Compares the state's position with the target bounds range for its side.
	*/
	private boolean targetsSourceSide(final RouteState state) {
		final Side side = state.side();
		final Span span = side.isForward() ? this.sourceXRange : this.targetXRange;
		// START and END sides need the length at most the range maximum; other sides need it at
		// least the minimum.
		if (side == Side.START || side == Side.END) {
			return state.pathNode().length() <= span.max();
		}
		return state.pathNode().length() >= span.min();
	}

	/**
	* Checks whether the state's extent encloses the expanded target bounds range.
	*/
	private boolean crossesExpanded(final RouteState state) {
		final Span expanded = state.side().isForward() ? this.expandedYRange : this.expandedXRange;
		return state.pathNode().extent().encloses(
				expanded);
	}

	/**
	* Blocks states when inactive, after a blocked predecessor or when the
	* target is not touched.
	*
	* @param state the previous search state
	* @param step execution step context
	* @param next the expansion direction
	*/
	public void route(final RouteState state, final RoutingStep step,
			final byte next) {
		if (!this.active) {
			state.setBlocked(true);
		} else {
			// special cases:
			if (next == 1 || next == 2) {
				final RouteState prev = state.prev();
				if (prev != null && prev.isBlocked()) {
					state.setBlocked(true);
					// When Config.bail is set, the method goes on to the target check instead of
					// returning.
					if (!Config.bail) {
						return;
					}
				}
				if (!this.touchesTarget(state.node())) {
					state.setBlocked(true);
				}
			}
		}
	}

	/**
	* Allows expansion of linked states that are blocked, or of all linked
	* states while inactive.
	*
	* @param state the current state
	* @return true when successor generation should continue
	*/
	protected boolean canExpand(final RouteState state) {
		final boolean nonNull = state.link() != null;
		return (!this.active || state.isBlocked()) && nonNull;
	}

	private boolean boundsIntersect() {
		final Rect2 bounds1 = this.step().sourceNode().bounds();
		final Rect2 bounds2 = this.step().targetNode().bounds();
		// The epsilon makes touching bounds count: source x 0 to 10 and a target starting at x 10
		// intersect.
		return bounds1.x + bounds1.width > bounds2.x - EPSILON&& bounds1.y + bounds1.height > bounds2.y - EPSILON&& bounds1.x < bounds2.x + bounds2.width + EPSILON&& bounds1.y < bounds2.y + bounds2.height + EPSILON;
	}

	/**
	* Checks whether the node's cells contain the target node.
	*
	* @param node the node to inspect
	* @return true when the target is among the cells
	*/
	private boolean touchesTarget(final NodeData node) {
		// Both cell lists must be set on the node. Either one holding the target is enough.
		final List allowed = this.getEnterCells(node);
		final List others = this.getExitCells(node);
		final Node2 target = this.step().edge().target();
		return allowed.contains(target) || others.contains(target);
	}

	private List getEnterCells(final NodeData node) {
		return (List) node.get(NodeKeys.NODE_CELLS);
	}

	private List getExitCells(final NodeData node) {
		return (List) node.get(NodeKeys.EDGE_CELLS);
	}
}
