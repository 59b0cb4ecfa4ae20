/*
 * Marker type for the entries of a filter panel's type combo box; it declares no members.
 */
package com.zendeno.frontend.ui;

public interface FilterItem
{
}
