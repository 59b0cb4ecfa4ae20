/*
 * Creates a HitInfo from a point, an int and a flag.
 */
package com.welneria.obf.diagram;

public interface PointFactory
{
	HitInfo createPoint(double x, double y, int log, boolean isResult);
}
