package com.zendeno.core.heap2;

/**
 * An entry of list data that is shown under a name the user can change.
 */
public interface NamedEntry {

    String getName();

    void setName(String name);
}
