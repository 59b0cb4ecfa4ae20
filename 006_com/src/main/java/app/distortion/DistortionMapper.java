package app.distortion;

import app.geom.Point2;

import java.awt.geom.Point2D;

/**
 * A mapper used to distort points by remapping their distance from a center point.
 * The function implements a piecewise function that maps distances from the center point (x,y) to new distances.
 * The function is linear from [0,d1] with slope "slope", and resumes linear with slope 1 and adjusted offset above d2.
 * Between d1 and d2, the function is quadratic, to connect the outer and inner parts.
 * <pre>
 * The vertical distance is multiplied by a vertical scale (s) before it is mapped,
 * so: y = cy +/- f( |p.y-cy|*s )
 * </pre>
 */
final class DistortionMapper implements Distortion {
    private Point2 center;
    private double limit;
    private double linearStart;
    private double slope;
    //vertical scale applied to the distance from the center.
    private double ratioY;
    
    //curvature of the quadratic function applied to the middle part
    private double curvature;
    //computed offset of the outer part (controlling the continuity of the function)
    private double offset;

    /**
     * Creates the mapper with the given parameters.
     * @param c center of the distortion
     */
    public DistortionMapper(Point2 c, double d1, double d2, double s, double slope) {
        super();
        center = c; 
        
        linearStart = d1;
        limit = d2;
        
        ratioY = s;
        
        this.slope = slope;
        
        // Slope of the quadratic part falls linearly from "slope" at d1 to 1 at d2; e.g. slope 3,
        // d1 10, d2 20 gives curvature 0.1. Equal d1 and d2 divide by zero.
        curvature = (slope - 1) / (2 * (limit - linearStart));
        // Value of the quadratic part at d2, so the outer part starts where the middle part ends;
        // with the numbers above, 60 - 10 = 50.
        offset = slope * limit - curvature * ( limit - linearStart) * (limit - linearStart);
    }

    public void distort(Point2D.Double p) {
        //when set, every distance outside the inner part is mapped by the outer part
        final boolean flag = Distortions.flag;
        
        final double ax = p.x - center.x;
        final double ay = p.y - center.y;
        
        double x, y;
        // Only a zero horizontal offset returns early; a point straight above or below the center
        // is left unchanged even in y.
        if (ax == 0) {
            return;//already there.
        }
        
        final double absX = Math.abs(ax);
        final double absY = Math.abs(ay);
        
        if (absX < linearStart && !flag) {
            x = absX * slope;
        }
        else if (absX < limit) {
            // At absX = d1 the quadratic term is zero, so this joins the inner line without a
            // jump.
            x = absX * slope - (absX - linearStart) * (absX - linearStart) * curvature;
            if (flag) {
                // With the flag set the middle part is skipped and the outer formula is used for
                // every distance from zero upward.
                x = offset + absX - limit;
            }
        }
        else {
            //outer side, no slope (derivative = 1)
            x = offset + absX - limit;
        }
        
        // The sign of the original offset is restored, so points never cross the center.
        p.x = center.x + (ax > 0 ? x : -x);
        
        // Only the vertical distance is scaled before mapping; the result is not divided back by
        // the scale.
        final double leftY = absY * ratioY;
        
        if (leftY < linearStart && !flag) {
            y = leftY * slope;
        }
        else if (leftY < limit) {
            y = leftY * slope - (leftY - linearStart) * (leftY - linearStart) * curvature;
            if (flag) {
                y = offset + leftY - limit;
            }
        }
        else {
            y = offset + leftY - limit;
        }
        
        p.y = center.y + (ay > 0 ? y : -y);
    }
}
