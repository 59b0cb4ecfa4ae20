/*
 * Declares a single lookup that returns an Arrow for an anchor, a point and a style.
 */
package com.welneria.obf.editor;

public interface Styleable {
   Arrow findElement(Anchor anchor, double x, double y, ArrowStyle style);
}
