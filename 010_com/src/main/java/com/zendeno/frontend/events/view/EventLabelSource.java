/*
 * Supplies a display label for an item.
 */
package com.zendeno.frontend.events.view;

public interface EventLabelSource {

  String getLabel();

}
