/*
 * Marker interface with no members, used only as a type.
 */
package com.zendeno.frontend.widgets;

public interface FilterState {
}
