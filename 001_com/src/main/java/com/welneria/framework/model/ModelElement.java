package com.welneria.framework.model;

/**
 * An element of a configuration model, such as a configured JDK.
 */
public interface ModelElement {
}
