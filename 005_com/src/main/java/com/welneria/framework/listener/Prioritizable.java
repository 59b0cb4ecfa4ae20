package com.welneria.framework.listener;

/**
 * Marker interface for things that have a priority.
 */
public interface Prioritizable extends Prioritized {
}
