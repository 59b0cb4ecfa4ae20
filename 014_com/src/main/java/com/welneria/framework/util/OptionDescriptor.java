package com.welneria.framework.util;

/**
 * A choice that is stored under a fixed id and may carry a description for the user, shown next to
 * the choice.
 */
public interface OptionDescriptor {

    /** @return the description of this choice, or null if it has none. */
    String getDescription();

    /** @return the id this choice is stored under. */
    String getId();
}
