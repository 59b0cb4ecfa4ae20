/*
 * Marker interface with no members.
 */
package com.zendeno.frontend.filter;

public interface FilterItem {
}
