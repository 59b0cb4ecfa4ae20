/*
 * Declares a callback that takes bounds plus a point and a direction as four doubles and returns a
 * Point2; two string constants serve as lookup keys.
 */
package com.welneria.labeling.placement;

import com.welneria.obf.labeling.geometry.Point2;

public interface IntersectionCalculator {
    Object SOURCE_KEY = "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";
    Object TARGET_KEY = "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";

    Point2 calculateIntersection(Bounds bounds, double px, double py, double dx, double dy);
}
