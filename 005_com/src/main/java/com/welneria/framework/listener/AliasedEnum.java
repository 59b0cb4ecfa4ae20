package com.welneria.framework.listener;

/**
 * An enum constant that may also be stored under other (older) names.
 */
public interface AliasedEnum {
    boolean matchesAlias(String alias);
}
