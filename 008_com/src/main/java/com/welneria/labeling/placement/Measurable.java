package com.welneria.labeling.placement;

/**
 * An item a {@link Measurer} measures: the context it was created in (a PlacementContext for
 * label candidates) and the payload it carries (for example a placement cost).
 */
public interface Measurable {

    Object getContext();

    Object getPayload();

}
