package com.zendeno.core.model;

/**
 * An item of a session's model, such as a class or method, that editors offer by name.
 */
public interface ModelItem {

    String getName();
}
