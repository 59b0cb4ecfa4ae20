/*
 * Builds a HitInfo2 for a point in a Graph2DView from existing HitInfo data.
 */
package com.welneria.obf.diagram;

public interface NodeFactory
{
   public HitInfo2 create( Graph2DView view, double x, double y, HitInfo hitData );
}
