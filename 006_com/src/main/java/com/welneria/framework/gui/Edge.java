package com.welneria.framework.gui;

/**
 * Which edge of a container to spec the insets on.
 * 
 */
public enum Edge {
    /**
     * Only TOP and BOTTOM change the insets that buildInsetsSpec produces.
     */
    TOP,
    RIGHT,
    BOTTOM,
    CENTER,
    LEFT;

    private Edge() {
    }
}
