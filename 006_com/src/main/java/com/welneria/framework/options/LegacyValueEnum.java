package com.welneria.framework.options;

/**
 * An option constant that older versions stored under another value, which still reads as it.
 */
public interface LegacyValueEnum {

    /**
     * Whether the value stored by an older version stands for this constant.
     */
    boolean matchesLegacyValue(String value);
}
