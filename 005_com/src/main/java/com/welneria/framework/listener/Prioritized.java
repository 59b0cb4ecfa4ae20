/*
 * Exposes an integer priority that callers can use to order objects.
 */
package com.welneria.framework.listener;

public interface Prioritized {
    int getPriority();
}
