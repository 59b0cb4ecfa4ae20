/*
 * Holds a span's start and end point, the key owning it and its assigned track. classify reports
 * which ends have y below a midline; a y equal to the midline counts as not below.
 */
package app.bus.router;

import app.geom.Point2;

class Segment {


	static final byte BELOW_BOTH = 0x00;

	static final byte START_BELOW = 0x01;

	static final byte END_BELOW = 0x02;

	static final byte ABOVE_BOTH = 0x03;


	Point2 start;

	Point2 end;

	Object owner;

	int track;


	Segment(Object owner, Point2 start, Point2 end) {
		this.owner = owner;
		this.start = start;
		this.end = end;
	}


	byte classify(double midC) {
		if (start.y < midC) {
			return (end.y < midC) ? BELOW_BOTH : START_BELOW;
		}
		return (end.y < midC) ? END_BELOW : ABOVE_BOTH;
	}


}
