/*
 * Two horizontal directions, LEFT and RIGHT, used by NavigationStep.
 */
package com.zendeno.frontend.locking;

public enum Side {
    LEFT,
    RIGHT;
}
