/*
 * Holds x and y pixel arrays and the number of points to draw, as used by Graphics.drawPolyline.
 */
package com.zendeno.frontend.d.b.charts;

public class Polyline
{
    public int[] xs;
    public int[] ys;
    public int count;

    protected Polyline( int[] xs, int[] ys, int numPoints )
    {
        this.xs = xs;
        this.ys = ys;
        count = numPoints;
    }
}
