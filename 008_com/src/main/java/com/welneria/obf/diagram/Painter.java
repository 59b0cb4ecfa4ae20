/*
 * A decorator that also exposes a source and a target SegmentIteratorSource.
 */
package com.welneria.obf.diagram;

public interface Painter extends Decorator {
  SegmentIteratorSource getSource();
  SegmentIteratorSource getTarget();
}
