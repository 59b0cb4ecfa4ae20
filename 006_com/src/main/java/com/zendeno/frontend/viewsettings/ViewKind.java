/*
 * Seven view kinds listed as constants, with no behavior of their own.
 */
package com.zendeno.frontend.viewsettings;

public enum ViewKind {
    GENERAL,
    CLASSES,
    ALLOCATIONS,
    BIGGEST_OBJECTS,
    REFERENCES,
    GRAPH,
    CHRONO
}
