/*
 * Routes each mouse event to a Dragger and falls back to the inherited mouse handling when none
 * takes it. With no dragger held, handleMouse converts the pointer to world coordinates, asks
 * findDragger for one and starts it. An active dragger then gets every event, while an inactive
 * one is restarted only if it accepts the event. Each press, release, click, drag and move is
 * stored before handling, which lets ClickRouter replay them later. findDragger asks registered
 * handlers first, then node and edge views, document canvases, the selection and the nodes, each
 * later stage switched by a flag; DraggerWatcher resets the mode when the held dragger turns
 * inactive.
 */
package com.welneria.obf.diagram;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectTool extends MouseInputMode
{
	/**
	 * Can stay set while inactive; handleMouse then offers it the event again before any new
	 * search.
	 */
	private Dragger dragger;
	private ChangeListener dragListener = new DraggerWatcher();

	/**
	 * Searched in registration order before any model stage; the first non-null dragger wins.
	 */
	private List handlers = new ArrayList();

	/**
	 * The three search flags start false, so by default only registered handlers are asked.
	 */
	private boolean searchDocument;
	private boolean searchEndpoints;
	private boolean searchSegments;

	/**
	 * True by default; makes onReset call cancel once a drag ends.
	 */
	private boolean autoActivate;

	public SelectTool()
	{
		super();
		this.autoActivate = true;
	}

	public boolean isSearchDocument()
	{
		return searchDocument;
	}

	public boolean isAutoActivate()
	{
		return autoActivate;
	}

	public void setAutoActivate(boolean automatic)
	{
		this.autoActivate = automatic;
	}

	public void setSearchDocument(boolean searchDocument)
	{
		this.searchDocument = searchDocument;
	}

	public boolean isSearchEndpoints()
	{
		return searchEndpoints;
	}

	public void setSearchEndpoints(boolean searchEndpoints)
	{
		this.searchEndpoints = searchEndpoints;
	}

	public boolean isSearchSegments()
	{
		return searchSegments;
	}

	public void setSearchSegments(boolean searchSegments)
	{
		this.searchSegments = searchSegments;
	}

	public void addHandler(Canvas h)
	{
		// Null is rejected here so findDragger never calls create on a null handler; duplicates
		// are kept.
		if(h == null)
		{
			throw new NullPointerException();
		}
		handlers.add(h);
	}

	public void removeHandler(Canvas h)
	{
		handlers.remove(h);
	}

	public Dragger getDragger()
	{
		return dragger;
	}

	/**
	 * Returns true when a dragger took the event, which stops the caller from passing it to the
	 * superclass.
	 */
	private boolean handleMouse(MouseEvent e)
	{
		if(dragger == null)
		{
			// find a dragger for the location under the pointer
			double x = activeView.worldXOf(e.getX());
			double y = activeView.worldYOf(e.getY());
			// A null hit lets findDragger compute it with findCell.
			Dragger newDragger = findDragger(activeView, x, y, null);
			activateDragger(newDragger);
		}

		if(dragger != null)
		{
			if(dragger.isActive())
			{
				// forward the event to the active dragger
				if(dragger.canDispatch())
				{
					dragger.dispatch(createMouseArgs(e));
				}
				// An active dragger consumes the event even when it cannot dispatch it now.
				return true;
			}
			else
			{
				if(dragger.canDispatch())
				{
					PointerEvent ev = createMouseArgs(e);
					// accepts is asked first so a dragger that refuses is never started;
					// activation must then succeed before dispatch.
					if(dragger.accepts(ev) && activateDragger(dragger))
					{
						dragger.dispatch(ev);
						return true;
					}
				}
			}
		}

		return false;
	}

	public void releaseDragger()
	{
		// Acts only on an active dragger and leaves the field set; activateDragger overwrites it
		// right after.
		if(dragger != null && dragger.isActive())
		{
			dragger.deselect();
			dragger.removeChangeListener(dragListener);
			setDragging(false);
		}
	}

	/**
	 * Replacing a different dragger releases the old one first. Returns whether the dragger is
	 * active after start: if start leaves it inactive, false is returned, the field still holds it
	 * and no listener is added.
	 */
	public boolean activateDragger(Dragger newDragger)
	{
		if(dragger == null || dragger == newDragger)
		{
			dragger = newDragger;
		}
		else
		{
			releaseDragger();
			dragger = newDragger;
		}

		if(dragger != null)
		{
			if(!dragger.isActive())
			{
				dragger.start();
			}
			boolean activated = dragger.isActive();
			if(activated)
			{
				dragger.addChangeListener(dragListener);
				setDragging(true);
			}
			return activated;
		}
		return false;
	}

	protected void onReset()
	{
		// Clearing the dragger makes the next event search for a new one.
		this.dragger = null;
		setDragging(false);
		if(autoActivate)
		{
			cancel();
		}
	}

	private PointerEvent createMouseArgs(MouseEvent e)
	{
		GraphComponent view = activeView;
		int x = e.getX();
		int y = e.getY();
		double xx = toViewX(x);
		double yy = toViewY(y);
		// The tool itself is passed as the event source, which ClickRouter relies on to reach the
		// recorded events.
		return new PointerEvent(view, this, xx, yy, e);
	}

	public void mousePressed(MouseEvent e)
	{
		focusCanvas();
		// Stored before handling so a dragger dispatched for this event can already read it; the
		// other mouse handlers do the same.
		this.pressEvent = e;
		if(!handleMouse(e))
		{
			super.mousePressed(e);
		}
	}

	protected void focusCanvas()
	{
		// Requests focus only when some component outside the view owns it; with no focus owner,
		// nothing is requested.
		if(isGrabFocusEnabled())
		{
			Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if(focus != null && !SwingUtilities.isDescendingFrom(focus, activeView))
			{
				activeView.getCanvasComponent().requestFocusInWindow();
			}
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		this.releaseEvent = e;
		if(!handleMouse(e))
		{
			super.mouseReleased(e);
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		this.clickEvent = e;
		if(!handleMouse(e))
		{
			super.mouseClicked(e);
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		this.dragEvent = e;
		if(!handleMouse(e))
		{
			super.mouseDragged(e);
		}
	}

	public void mouseMoved(MouseEvent e)
	{
		this.moveEvent = e;
		if(!handleMouse(e))
		{
			super.mouseMoved(e);
		}
	}

	public void mouseEntered(MouseEvent e)
	{
		if(!handleMouse(e))
		{
			super.mouseEntered(e);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		if(!handleMouse(e))
		{
			super.mouseExited(e);
		}
	}

	public Dragger findDragger(GraphComponent view, double x, double y, HitInfo amount)
	{
		final boolean shortCircuit = Flags.SHORT_CIRCUIT;
		if(amount == null)
		{
			// Computed once and shared by every stage below.
			amount = findCell(x, y);
		}

		// try the registered handlers first
		for(int i = 0; i < handlers.size(); i++)
		{
			Canvas m = (Canvas) handlers.get(i);
			Dragger d = m.create(view, x, y, amount);
			if(shortCircuit)
			{
				return null;
			}
			if(d != null)
			{
				return d;
			}
			if(shortCircuit)
			{
				break;
			}
		}

		// no handler claimed the location, search the hit elements
		{
			// Without a hit, only registered handlers are asked.
			if(amount != null)
			{
				// if we're on a node and we're allowed to search model endpoints
				// try dragger from node view
				if(searchEndpoints)
				{
					com.welneria.obf.diagram.model.Node2 node = amount.getNode();
					if(node != null)
					{
						NodeView nv = view.getModel().getNodeView(node);
						Canvas m = nv.getCanvas();
						if(m != null)
						{
							Dragger d = m.create(view, x, y, amount);
							if(d != null)
							{
								return d;
							}
						}
					}
				}

				// if we're on an edge and we're allowed to search model segments
				// try dragger from edge view
				if(searchSegments)
				{
					com.welneria.obf.diagram.model.Edge edge = amount.getEdge();
					if(edge != null)
					{
						EdgeView ev = view.getModel().getEdgeView(edge);
						Canvas m = ev.getCanvas();
						if(m != null)
						{
							Dragger d = m.create(view, x, y, amount);
							if(d != null)
							{
								return d;
							}
						}
					}
				}

				// try create handler from canvas models in document
				if(searchDocument)
				{
					// The selection and node scans below also run only when searchDocument is set;
					// document canvases come first, then the selection, then the nodes.
					com.welneria.obf.diagram.model.ObjectCursor marks = view.getModel().getCanvases();
					while(marks.isValid())
					{
						Figure finalObject = (Figure) marks.get();
						if(shortCircuit)
						{
							return null;
						}
						if(finalObject instanceof Canvas)
						{
							Canvas mark = (Canvas) finalObject;
							Dragger dragger = mark.create(view, x, y, amount);
							if(dragger != null)
							{
								return dragger;
							}
						}
						// Advanced only after a miss; a hit returns before moving on.
						marks.advance();
						if(shortCircuit)
						{
							break;
						}
					}

					// try create handler from canvas models in selection
					{
						for(Iterator i = view.getSelection().iterator(); i.hasNext();)
						{
							Figure fig = (Figure) i.next();
							if(fig instanceof Canvas)
							{
								Canvas mark = (Canvas) fig;
								Dragger dragger = mark.create(view, x, y, amount);
								if(dragger != null)
								{
									return dragger;
								}
							}
						}
					}

					{
						for(Iterator i = view.getNodes().iterator(); i.hasNext();)
						{
							Figure fig = (Figure) i.next();
							if(fig instanceof Canvas)
							{
								Canvas mark = (Canvas) fig;
								Dragger dragger = mark.create(view, x, y, amount);
								if(dragger != null)
								{
									return dragger;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	final class DraggerWatcher implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Dragger sender = (Dragger) e.getSource();
			if(!sender.isActive())
			{
				sender.removeChangeListener(this);
				// The watcher unsubscribes from any inactive sender but resets only for the
				// dragger still held.
				if(sender == dragger)
				{
					if(!dragger.isActive())
					{
						onReset();
					}
				}
			}
		}

	}
}
