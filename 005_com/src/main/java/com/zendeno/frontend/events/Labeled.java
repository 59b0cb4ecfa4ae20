/*
 * Lets a type supply a display label through a single method.
 */
package com.zendeno.frontend.events;

public interface Labeled {
  String getLabel();
}
