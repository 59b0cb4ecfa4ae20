package app.graph.layout;

import app.geom.Visitor;
import app.linked.TypedStore;

/**
 * Detects whether two site events are too close, where at least one of
 * their sites is marked.  Two start events use the close distance, all
 * other pairs the far distance.
 */
class ProximityChecker implements Visitor {

	private boolean found;
	private double closeDistance;
	private double farDistance;
	private TypedStore owner;

	ProximityChecker(double closeDistance, double farDistance, TypedStore owner) {
		found = false;
		this.closeDistance = closeDistance;
		this.farDistance = farDistance;
		this.owner = owner;
	}

	public boolean isFound() {
		return found;
	}

	public void visit(Object a, Object b) {
		SiteEvent se = (SiteEvent) a;
		SiteEvent te = (SiteEvent) b;

		// Ignore pairs from the same site or without a marked site
		if (se.getSite() == te.getSite() ||
			(!owner.getBoolean(se.getSite()) &&
			 !owner.getBoolean(te.getSite())))
			return;

		// Distance uses the second bounds, not the bounds used for overlap search.
		double d = BoundsUtil.distance(se.getSecondBounds(), te.getSecondBounds());
		// Two start events pass only below the close distance; in mode 0 the far check is skipped
		// for them.
		if (se.isSegment() && te.isSegment()) {
			if (d < closeDistance) {
				found = true;
				if (RadialLayout.mode == 0)
					return;
			} else
				return;
		}

		if (d < farDistance)
			found = true;
			
	}
	
}
