package app.layout3;

import app.geom.Point2;

/**
 * Positions are always rebuilt from the fixed origin plus an offset, so repeated moves during a
 * drag do not accumulate.
 */
public abstract class Movable{
	
	/**
	 * The original position of an object
	 */
	final Point2 origin;
	
	/**
	 * The flags stating if and how an object can be moved
	 */
	final byte flags;
	
	/**
	 * Creates a Movable object with the given origin and flags
	 * @param origin The original position of the object before moving
	 * @param flags Establishes if and how the object can be moved
	 */
	protected Movable(Point2 origin, byte flags) {
		this.origin = origin;
		this.flags = flags;
	}
	
	/**
	 * @return The Point2 object representing the origin
	 */
	public final Point2 getOrigin() {
		return origin;
	}
	
	/**
	 * @return Whether both movement flags (1 and 2) are set
	 */
	public final boolean isFixed() {
		// This is true only when flags has both bits, e.g. 3 or 7.
		return (flags & 3) == 3;
	}
	/**
	 * @return Whether the vertical movement flag (2) is not set
	 */
	public final boolean isFreeY() {
		return (flags & 2) == 0;
	}
	
	/**
	 * @return Whether the horizontal movement flag (1) is not set
	 */
	public final boolean isFreeX() {
		return (flags & 1) == 0;
	}
	
	/**
	 * @param dx An x-coordinate
	 * @param dy A y-coordinate
	 * @return A Point2 of the x and y coordinates while respecting the flags
	 */
	final Point2 pointAt(double dx, double dy) {
		return new Point2(xAt(dx), yAt(dy));
	}
	
	/**
	 * @param dx An x-coordinate
	 * @return The next x-coordinate if the object is free to move horizontally, else the original 
	 */
	final double xAt(double dx) {
		// When bit 1 is clear, x stays at the origin. For example, origin.x 10 and dx 5 give 15
		// only when bit 1 is set.
		if((flags & 1) == 0) {
			return origin.x;
		}
		return origin.x + dx;
	}
	
	/**
	 * @param dy A y-coordinate
	 * @return The next y-coordinate if the object is free to move vertically, else the original
	 */
	final double yAt(double dy) {
		// This is the same rule for y with bit 2.
		if((flags & 2) == 0) {
			return origin.y;
		}
		return origin.y + dy;
	}
	
	/**
	 * Moves the Movable object to the given x and y positions
	 * @param x The new x-coordinate position
	 * @param y The new y-coordinate position
	 */
	public abstract void moveTo(double x, double y);

}
