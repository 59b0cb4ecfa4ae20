/*
 * Callback with one method that receives a CanvasHost to act on.
 */
package com.welneria.obf.diagram;

public interface Handler {
  void handle(CanvasHost canvas);
}
