package c.f.n.router;

import java.util.Arrays;
import java.util.List;

/**
* Punishes route segments that cross node labels. The crossing
* measures are read from the node data and weighted with
* {@link PathfinderSettings#crossingWeight()}.
*
*/
class NodeLabelCrossingPenalty extends PenaltyBase {
	private double penaltyWeight;

	private boolean enabled;

	/**
	* Caches the configured weight for label crossing.
	*
	* @param step execution step context
	*/
	protected void prepare(final RoutingStep step) {
		super.prepare(step);
		this.penaltyWeight = this.step().settings().weights().crossingWeight();
		// A weight of zero or less disables the penalty, so computeCrossingPenalty skips the node
		// lookup.
		this.enabled = this.penaltyWeight > 0.0;
	}

	/**
	* Fills the drains with the label crossing penalty of the entered node.
	*
	* @param state the owning state
	* @param enter the entered node
	* @param drains the shared per-unit drains
	* @param extras the non expandable extras
	*/
	void applyPenalty(final RouteState state, final NodeData enter,
		final PathNode[] obstacles, final RouteEdge[] path, final double[] drains,
		final double[] extras) {
		final double total = this.computeCrossingPenalty(enter);
		this.reportFill("punish node label crossing", total, false);
		// A zero total leaves the drains as they were; a positive one overwrites every entry.
		if (total > 0.0) {
			Arrays.fill(drains, total);
		}
	}

	/**
	* Derives the label crossing penalty for the supplied node.
	*
	* @param node the entered node
	* @return the computed penalty
	*/
	private double computeCrossingPenalty(final NodeData node) {
		final boolean bail = Config.bail;
		if (!this.enabled) {
			return 0.0;
		}
		// Entries must be Double values.
		final List measures = (List) node.get(NodeKeys.LABEL_CROSSINGS);
		if (measures == null || measures.size() == 0) {
			return 0.0;
		}

		double penalty = 0.0;
		// Each measure is weighted separately: measures 0.5 and 1.5 with weight 2 give 4.
		for (int i = 0; i < measures.size(); ++i) {
			penalty+= ((Double) measures.get(i)) * this.penaltyWeight;
			if (bail) {
				break;
			}
		}
		return penalty;
	}
}
