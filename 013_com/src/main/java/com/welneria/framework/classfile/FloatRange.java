package com.welneria.framework.classfile;

/**
 * Represents a range of values between a minimum and maximum, and allows linear interpolation between
 * those ranges.
 */
public class FloatRange {


	public FloatRange( float min, float max ) {
		this( min, max, null );
	}
	
	public FloatRange( float min, float max, FloatRange next ) {
		this.min = min;
		this.max = max;
		this.next = next;
	}
	
	public float getMin() {
		return min;
	}
	
	public float getMax() {
		return max;
	}
	
	public FloatRange getNext() {
		return next;
	}

	/** Returns true if there are no more sub-ranges in this Range, meaning getNext() returns null. */
	public boolean isLast() {
		return next == null;
	}
	
	
	/**
	 * Returns a float between min and max, using a linear interpolation with the given percentage,
	 * clamped to the range. If there is a next range, the result is interpolated through it as well.
	 */
	public float interpolate( float percent ) {
		// percent is meant to be between 0 and 1. The clamp below pins values outside that to min
		// or max. Example: [10,20] at 0.5 gives 15.
		float diff = (max-min) * percent;
		float result = min + diff;
		result = Math.min( Math.max( min, result ), max );
		if ( next != null ) {
			/*
			 * The value obtained here is used as the percentage for the next range.
			 */
			return next.interpolate( result );
		}
		else {
			return result;
		}
	}

	private float min;
	private float max;
	private FloatRange next;
}
