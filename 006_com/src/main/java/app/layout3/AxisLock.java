package app.layout3;

final class AxisLock extends SweepCoordinate{

	/**
	 * The start coordinate of the lock
	 */
	final double start;
	
	/**
	 * The end coordinate of the lock
	 */
	final double end;
	
	/**
	 * Whether the lock is reversed
	 */
	final boolean reversed;
	
	/**
	 * Creates an AxisLock instance
	 * @param position The coordinate where the lock is positioned
	 * @param start The start coordinate of the Axis Lock
	 * @param end The end coordinate of the Axis Lock
	 * @param reversed Whether the lock is reversed
	 */
	public AxisLock(double position, double start, double end, boolean reversed) {
		// The position is the sweep key and is kept apart from start and end. No payload is passed
		// on.
		super(position, null);
		
		this.start = start;
		this.end = end;
		this.reversed = reversed;
	}
}
