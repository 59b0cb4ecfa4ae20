package app.layout3;

import app.geom.Point2;

public final class BendHandle extends Movable{

	private Bend handle;
	
	/**
	 * Creates a BendHandle with the given Bend point and specifications
	 * @param handle The Bend point that the BendHandle refers to
	 * @param origin The origin of the BendHandle
	 * @param flags Specifies if movement is possible horizontally, vertically, both, or not at all
	 */
	public BendHandle(Bend handle, Point2 origin, byte flags) {
		super(origin, flags);
		this.handle = handle;
	}

	/**
	 * 
	 * @return The Bend point that the handle refers to
	 */
	public Bend getHandle() {
		return handle;
	}
	/**
	 * Moves the handled Bend point attached to the BendHandle to the given x and y coordinates
	 */
	@Override
	public void moveTo(double x, double y) {
		// xAt and yAt add x and y to the origin, so x and y are offsets, not positions. The handle
		// is placed at origin plus offset on the axes whose flag bit is set.
		handle.moveTo(xAt(x), yAt(y));
	}

}
