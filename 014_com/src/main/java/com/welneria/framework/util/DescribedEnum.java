package com.welneria.framework.util;

/**
 * An enum whose constants carry a description for the user, shown next to the choice.
 */
public interface DescribedEnum {

    /** @return the description of this constant, or null if it has none. */
    String getDescription();
}
