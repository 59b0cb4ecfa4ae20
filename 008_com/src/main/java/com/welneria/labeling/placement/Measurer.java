/*
 * Declares one operation that maps a Measurable item to a double.
 */
package com.welneria.labeling.placement;

public interface Measurer {

    double measure(Measurable item);

}
