package com.welneria.framework.model;

/**
 * An item that is known under a string id, such as a session or a filter list of the configuration.
 */
public interface PrimitiveNames {
    String getId();
}
