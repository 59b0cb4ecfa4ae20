/*
 * Zooms the main view from the mouse wheel over an overview panel's canvas, but only when that
 * canvas's parent has the client property "Overview.AllowZooming" set to Boolean.TRUE. Each wheel
 * event with a nonzero amount zooms by one fixed factor of 1.25, whatever its size, then scrolls
 * so the world point under the mouse stays put, lets the panel adjust its bounds and refreshes the
 * view.
 */
package com.welneria.obf.diagram;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

class WheelZoomListener implements MouseWheelListener
    {
    OverviewPanel owner;

    /**
     * Construction registers this listener on the canvas, so each new instance adds one more
     * listener.
     */
    public WheelZoomListener(final OverviewPanel overview)
        {
        owner = overview;
        owner.getCanvasComponent().addMouseWheelListener(this);
        }

    public void mouseWheelMoved(final MouseWheelEvent event)
        {
        final GraphComponent view = owner.view;
        final Object source = event.getSource();
        if (source instanceof GraphComponent2)
            {
            final GraphComponent2 canvas = (GraphComponent2)source;
            final GraphComponent parent = (GraphComponent)canvas.getParent();
            if (Boolean.TRUE.equals(parent.getClientProperty(
                    "Overview.AllowZooming")))
                {
                final double startX = canvas.toWorldX(event.getX());
                final double startY = canvas.toWorldY(event.getY());
                final double zoom = view.getZoom();
                int delta = 0;
                // Block scrolls take the wheel rotation and unit scrolls the units to scroll; only
                // the sign of the result is used below.
                if (event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
                    {
                    delta = event.getWheelRotation();
                    }
                else if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
                    {
                    delta = event.getUnitsToScroll();
                    }
                if (delta != 0)
                    {
                    final Point2D zoomPoint = view.getViewOrigin();
                    // A positive amount zooms out by dividing, e.g. zoom 2 becomes 1.6; a negative
                    // one zooms in, e.g. 2 becomes 2.5.
                    if (delta > 0)
                        {
                        view.setZoom(zoom / 1.25d);
                        if (NodeRealizer.DEBUG_FLAG)
                            {
                            view.setZoom(zoom * 1.25d);
                            }
                        }
                    else
                        {
                        view.setZoom(zoom * 1.25d);
                        }
                    // Keep the point under the mouse in place.
                    final double endX = canvas.toWorldX(event.getX());
                    final double endY = canvas.toWorldY(event.getY());
                    // The origin moves by how far the mouse's world point drifted, e.g. origin x
                    // 50, start x 100 and end x 110 give a new origin x of 40.
                    view.scrollTo(zoomPoint.getX() + startX - endX, zoomPoint
                            .getY()
                            + startY - endY);

                    owner.adjustBoundsWithMargin(view);

                    view.refresh();
                    }
                }
            }
        }
    }
