package app.layout3;

/**
 * one cubic polynomial segment of a spline through a set of points
 */
final class CubicSegment
{
	/** value at 0 */
	float offset = 0.0f;

	/** first derivative at 0 */
	float slope = 0.0f;
	
	/** quadratic coefficient */
	float curvature = 0.0f;
	
	/** cubic coefficient */
	float cubicTerm = 0.0f;
	
	/** complete segment constructor */
	public CubicSegment(float offset, float slope, float curvature,
			float cubicTerm)
	{
		this.offset = offset;
		this.slope = slope;
		this.curvature = curvature;
		this.cubicTerm = cubicTerm;
	}
		
	/** evaluation */
	public float evaluate(float s)
	{
		// This is Horner form. s = 0 yields offset and s = 1 yields the segment's end value.
		return ((cubicTerm * s + curvature) * s + slope) * s + offset;
	}
}
