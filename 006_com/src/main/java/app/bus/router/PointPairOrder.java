/*
 * Classifies how one point lies relative to another, first by whether their x values are equal and
 * then by comparing y or x, and condenses the result into an orientation index from 0 to 3.
 */
package app.bus.router;

import app.geometry.Point2;

/**
 * Helper class that describes how a first point is placed relative to a second point.
 */
class PointPairOrder {
	private Point2 first;
	private Point2 second;

	PointPairOrder(Point2 first, Point2 second) {
		this.first = first;
		this.second = second;
	}

	private boolean sameAxis() {
		return first.getX() == second.getX();
	}

	boolean isAboveOnAxis() {
		return sameAxis() && first.getY() > second.getY();
	}

	static boolean sameAxisOf(PointPairOrder x) {
		return x.sameAxis();
	}

	boolean isBelowOnAxis() {
		return sameAxis() && first.getY() < second.getY();
	}

	boolean isBeforeOffAxis() {
		return !sameAxis() && first.getX() < second.getX();
	}

	boolean isAfterOffAxis() {
		return !sameAxis() && first.getX() > second.getX();
	}

	/**
	 * Equal points fail every test and get 3, the same as a first point with a smaller x.
	 */
	int orientationIndex() {
		if (isAboveOnAxis()) {
			return 0;
		} 

		if (isBelowOnAxis()) {
			return 1;
		} 

		if (isAfterOffAxis()) {
			return 2;
		} 

		// isBefore
		return 3;
	}
}
