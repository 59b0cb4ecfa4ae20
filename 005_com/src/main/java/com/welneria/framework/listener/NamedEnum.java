/*
 * Lets an enum expose a string key and its constant array for lookup.
 */
package com.welneria.framework.listener;

public interface NamedEnum<E extends Enum> {
    String getKey();

    E[] getValues();
}
