package com.welneria.framework.types;

/**
 * An enum that can be looked up by a name.
 */
public interface NamedEnum {

    boolean matchesName(String name);
}
