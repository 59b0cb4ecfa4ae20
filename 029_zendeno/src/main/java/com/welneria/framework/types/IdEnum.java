package com.welneria.framework.types;

/**
 * An enum with a numeric id, as written to the agent and to snapshots.
 */
public interface IdEnum {

    int getId();
}
