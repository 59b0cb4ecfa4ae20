package app.layout3;

import graph.transform.NumberUtil;

/**
 * DistanceRecord stores the distance between 2 Movable objects
 */
final class DistanceRecord implements Comparable {

	private final Movable first;
	private final Movable second;
	final double position;
	
	/**
	 * Constructs a DistanceRecord instance, with the first object to be measured, the second object to be measured
	 * and their position (distance)
	 * @param position The position (distance) representation of the DistanceRecord
	 * @param first The first object to be measured
	 * @param second The second object to be measured
	 */
	protected DistanceRecord(double position, Movable first, Movable second) {
		this.position = position;
		this.first = first;
		this.second = second;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Records are ordered by position only. Records at equal positions compare as 0 even with
		// different endpoints. A non-DistanceRecord argument throws ClassCastException.
		return NumberUtil.compare(position, ((DistanceRecord) o).position);
	}
	
	/**
	 * @return Null - handles are not supported by this class
	 */
	public Boundable createHandle() {
		
		return null; // No handles supported
	}
	
	/**
	 * Creates a new movement for the DistanceRecord by constructing an AccessToken object with the given direction
	 * @param direction The direction flag passed to the AccessToken
	 * @return A new AccessToken for this record
	 */
	public Constraint createMove(boolean direction) {
		// The snap strength is fixed at 0.5, not scaled as guide-line constraints are. The
		// constraint's target is this record's position.
		return new AccessToken(this, 0.5, null, direction, position, null);
	}
	
	/**
	 * Gets the second measured object of a DistanceRecord
	 * @param record A DistanceRecord
	 * @return The second measured object of the DistanceRecord
	 */
	static Movable getSecond(DistanceRecord record) {
		return record.second;
	}
	
	/**
	 * Gets the first measured object of a DistanceRecord
	 * @param record A DistanceRecord
	 * @return The first measured object of the DistanceRecord
	 */
	static Movable getFirst(DistanceRecord record) {
		return record.first;
	}
	
}
