package com.welneria.framework.util;

/**
 * An option constant that is also known under an id, such as the id of an older version.
 */
public interface IdMatchingEnum {

    /**
     * Whether the id stands for this constant.
     */
    boolean matchesId(String id);
}
