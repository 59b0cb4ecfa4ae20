/*
 * Implements the click, motion and wheel listener interfaces, so one instance can be registered
 * for every kind of mouse event. Each callback passes the event unchanged to the target. For a
 * tree target, TreeHoverTarget hands it to TreeHover.forwardMouseEvent, which moves the point into
 * tree coordinates and re-dispatches it.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Forwards all mouse events to a {@link PopupSource}.
 */
class MouseEventForwarder implements MouseListener, MouseMotionListener, MouseWheelListener {
	/**
	 * Receives every event. It is never null-checked, so the constructor must be given a non-null
	 * source.
	 */
	private PopupSource target;
	
	public MouseEventForwarder(PopupSource target) {
		this.target = target;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mousePressed(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mouseExited(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		target.forwardMouseEvent(me);
	}

    /**
     * Wheel events go through the same call; TreeHover wraps them separately as
     * ForwardedMouseWheelEvent.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent me){
        target.forwardMouseEvent(me);
    }

}
