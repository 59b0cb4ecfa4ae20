/*
 * Empty marker interface bounding the element type of RowTypeComboBox.
 */
package com.zendeno.frontend.d.display;

public interface RowType
{}
