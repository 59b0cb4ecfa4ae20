/*
 * Groups an ordered list of ToolChild draggers under one dragger and routes pointer events to
 * them. tryStart offers the group only when it is enabled and some child contains the point. It
 * keeps the view and document, and each child is bound to them before every test. dispatch either
 * forwards to the active child or picks the first accepting child, starts it and watches it
 * through ChildChangeListener, which clears the active child once it turns inactive. ClickRouter
 * is a child that replays the press, drag, release and click events recorded by a SelectTool into
 * an active EditMode.
 */
package com.welneria.obf.diagram;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompositeStyle extends StateModel implements GenericNode.Layouter
{

	/**
	 * Insertion order sets priority: dispatch takes the first child that accepts, and findChildAt
	 * takes the first that contains the point. Nulls are never added; duplicates are.
	 */
	private final Collection children;
	private final Collection childrenView;
	private final ChildChangeListener childListener = new ChildChangeListener();
	/**
	 * Set by tryStart and cleared when it fails; together with canvas, it is handed to every child
	 * through bind before each test.
	 */
	private Flags document;
	private GraphComponent canvas;
	/**
	 * Receives every event until it turns inactive or deselect runs; null means the next dispatch
	 * searches again.
	 */
	private ToolChild activeChild;

	public CompositeStyle()
	{
		super();
		this.children = new ArrayList();
		this.childrenView = Collections.unmodifiableCollection(children);
	}

	public void addChild(ToolChild model)
	{
		if(model != null)
		{
			children.add(model);
		}
	}

	public void removeChild(ToolChild child)
	{
		if(child != null)
		{
			children.remove(child);
		}
	}

	public Collection getChildren()
	{
		return childrenView;
	}

	public Dragger tryStart(Flags doc, GraphComponent view, double x, double y, HitInfo amount)
	{
		if(isEnabled())
		{
			// Assigned before the search because findChildAt binds each child to these values;
			// cleared again when no child contains the point.
			canvas = view;
			this.document = doc;
			ToolChild c = findChildAt(x, y);
			if(c != null)
			{
				return this;
			}
			else
			{
				canvas = null;
				this.document = null;
				return null;
			}
		}
		else
		{
			canvas = null;
			document = null;
			return null;
		}
	}

	// true if a child under the pointer accepts the event
	public boolean accepts(PointerEvent evt)
	{
		double x = evt.getX();
		double y = evt.getY();
		for(Iterator i = children.iterator(); i.hasNext();)
		{
			ToolChild child = (ToolChild) i.next();
			child.bind(canvas, this, document);
			// Both tests must pass here, unlike in dispatch, so a child that accepts the event but
			// does not contain the point does not count.
			if(child.contains(x, y) && child.accepts(evt))
			{
				return true;
			}
		}
		return false;
	}

	public void deselect()
	{
		this.activeChild = null;
		if(canvas != null)
		{
			canvas.setCursorAll(Cursor.getDefaultCursor());
		}
		super.deselect();
	}
	//called on events, regardless of active child
	public void dispatch(PointerEvent evt)
	{
		if(this.activeChild == null)
		{
			double x = evt.getX();
			double y = evt.getY();
			boolean found = false;
			Cursor cs = null;
			for(Iterator i = children.iterator(); i.hasNext();)
			{
				ToolChild child = (ToolChild) i.next();
				child.bind(canvas, this, document);
				// Acceptance alone picks the child, with no position test; ClickRouter, whose
				// contains is always false, is reached only this way.
				if(child.accepts(evt))
				{
					this.activeChild = child;
					// The listener is added before start so the switch to inactive is seen. The
					// same event is then dispatched so the one that triggered the child is not
					// lost.
					activeChild.addChangeListener(childListener);
					activeChild.start();
					activeChild.dispatch(evt);
					break;
				}
				else
				{
					if(child.contains(x, y))
					{
						found = true;
						// Keeps the first non-null cursor among children that contain the point;
						// later children cannot override it.
						if(cs == null)
						{
							cs = child.getCursor(evt);
						}
					}
				}
			}
			// Example: children A and B, neither accepts, A contains the point with a null cursor
			// and B with cursor C; the view shows C. If neither contains it, the group deselects.
			if(this.activeChild == null)
			{
				if(found && canvas != null)
				{
					if(cs != null)
					{
						canvas.setCursorAll(cs);
					}
					else
					{
						canvas.setCursorAll(Cursor.getDefaultCursor());
					}
				}
				else
				{
					deselect();
				}
			}
		}
		else
		{
			this.activeChild.dispatch(evt);
		}
	}

	private ToolChild findChildAt(double x, double y)
	{
		if(!children.isEmpty())
		{
			for(Iterator i = children.iterator(); i.hasNext();)
			{
				ToolChild tester = (ToolChild) i.next();
				tester.bind(canvas, this, document);
				if(tester.contains(x, y))
				{
					return tester;
				}
			}
		}
		return null;
	}

	private final class ChildChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			// Removes itself and clears activeChild only once the source is inactive, so other
			// state changes leave the routing as it is.
			Dragger child = (Dragger) e.getSource();
			if(!child.isActive())
			{
				child.removeChangeListener(this);
				activeChild = null;
			}
		}

	}

	public static interface ToolChild extends Dragger
	{
		public void bind(GraphComponent export, CompositeStyle host, Flags doc);

		public boolean contains(double x, double y);

		public Cursor getCursor(PointerEvent evt);

	}

	/**
	 * Never contains a point and has no cursor, so findChildAt never returns it and it cannot make
	 * tryStart succeed; it takes part only through accepts during dispatch.
	 */
	public static class ClickRouter extends StateModel implements ToolChild
	{

		GraphComponent canvas;
		CompositeStyle host;

		protected boolean isClickEvent(PointerEvent e)
		{
			// Accepts type 500 when the click count is other than one, and type 506 with any
			// count.
			return (e.getType() == 500 && e.getClickCount() != 1) || e.getType() == 506;
		}

		public boolean accepts(PointerEvent evt)
		{
			return isClickEvent(evt);
		}

		public void dispatch(PointerEvent evt)
		{
			deselect();
			if(isClickEvent(evt))
			{
				forwardClick(evt);
			}
		}

		public void bind(GraphComponent export, CompositeStyle host, Flags doc)
		{
			this.canvas = export;
			this.host = host;
		}

		public boolean contains(double x, double y)
		{
			return false;
		}

		public Cursor getCursor(PointerEvent evt)
		{
			return null;
		}

		protected void forwardClick(PointerEvent evt)
		{
			// Needs a bound view and host, and the event source must be a SelectTool;
			// SelectTool.createMouseArgs sets itself as that source.
			if(canvas != null && host != null)
			{
				Object source = evt.getSource();
				if(source instanceof SelectTool)
				{
					SelectTool tool = (SelectTool) source;
					EditMode editMode = null;
					MouseInputMode parent = tool.getParent();
					// The nearest active EditMode among the tool's parents wins; the view's
					// listeners are scanned in order only if none is found.
					while(parent != null)
					{
						if(parent.isModeActive() && parent instanceof EditMode)
						{
							editMode = (EditMode) parent;
							break;
						}
						parent = parent.getParent();
					}
					if(editMode == null)
					{
						for(Iterator i = canvas.listViewListeners(); i.hasNext();)
						{
							MouseInputMode mode = (MouseInputMode) i.next();
							if(mode.isModeActive() && mode instanceof EditMode)
							{
								editMode = (EditMode) mode;
								break;
							}
						}
					}
					if(editMode != null)
					{
						// The host is disabled during the replay, so its tryStart returns null
						// meanwhile; finally re-enables it even if a replayed handler throws.
						host.setEnabled(false);
						host.deselect();
						try
						{
							// Replays press, then drag and release only if each is later than the
							// last replayed event, and click only after a replayed release. Each
							// step rechecks that the edit mode is still active. Example: press at
							// 100, drag at 90, release at 120 and click at 130 replay press,
							// release and click but skip the stale drag.
							if(editMode.isModeActive() && tool.getPressEvent() != null && tool.getPressEvent().getWhen() > 0)
							{
								long evtTime = tool.getPressEvent().getWhen();
								editMode.mousePressed(tool.getPressEvent());
								if(editMode.isModeActive() && tool.getDragEvent() != null && tool.getDragEvent().getWhen() > evtTime)
								{
									evtTime = tool.getDragEvent().getWhen();
									editMode.mouseDragged(tool.getDragEvent());
								}
								if(editMode.isModeActive() && tool.getReleaseEvent() != null && tool.getReleaseEvent().getWhen() > evtTime)
								{
									evtTime = tool.getReleaseEvent().getWhen();
									editMode.mouseReleased(tool.getReleaseEvent());
									if(editMode.isModeActive() && tool.getClickEvent() != null && tool.getClickEvent().getWhen() > evtTime)
									{
										editMode.mouseClicked(tool.getClickEvent());
									}
								}
							}
						}
						finally
						{
							host.setEnabled(true);
						}
					}
				}
			}
		}
	}

}
