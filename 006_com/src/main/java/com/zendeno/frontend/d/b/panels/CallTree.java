package com.zendeno.frontend.d.b.panels;

/**
 * The kind of a value shown in a table or tree: a time, a size or a count; it selects the unit
 * used to format the value.
 */
public enum CallTree {
    TIME,
    SIZE,
    COUNT
}
