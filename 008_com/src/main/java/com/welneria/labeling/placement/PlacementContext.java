/*
 * Combines the label-host and positioned roles, exposing the owning placer and a side code.
 */
package com.welneria.labeling.placement;

public interface PlacementContext extends LabelHost, Positioned {
    LabelModel getPlacer();
    byte getSideCode();
}
