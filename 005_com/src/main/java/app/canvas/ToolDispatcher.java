/*
 * Routes input events to a list of pluggable handlers. attachTo claims an event only while the
 * dispatcher is enabled and some handler's hitTest hits. Before any handler is asked, it is bound
 * to the current view, this dispatcher and the current item. In handle, the first handler that
 * accepts becomes the active one and gets every later event until StateListener sees it stop
 * running. reset restores the default cursor and unbinds all handlers, and ClickHandler replays
 * recorded mouse events to an active Handle while the dispatcher is disabled.
 */
package app.canvas;

import java.awt.Cursor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dispatches events to registered tool handlers. The first handler that
 * accepts an event becomes the active handler until it is no longer running.
 * 
 */
public class ToolDispatcher extends AbstractTool
                                 implements ToolSupport.ViewListener {

    /**
     * Handlers are bound before each hitTest or accepts call. hitTest says whether a world point
     * belongs to the handler, and cursorFor gives a hover cursor, where null means the default
     * cursor.
     */
    public static interface ToolHandler extends Tool {

        void bind(View2 view,
                                  ToolDispatcher owner, Item2 canvasItem);


        boolean hitTest(double worldX, double worldY);


        Cursor cursorFor(Event value);
    }

    /**
     * Handlers are consulted in insertion order, so an earlier-added handler wins when several
     * would hit or accept.
     */
    private final Collection handlers = new ArrayList();
    /**
     * Read-only view built once over the live list, so callers of getHandlers see later additions
     * and removals but cannot change the list.
     */
    private final Collection handlerView = Collections.unmodifiableCollection(handlers);

    private final StateListener stateListener =
        new StateListener();

    /**
     * Set by attachTo and cleared by reset; every handler receives these through bind.
     */
    private Item2 currentItem;
    private View2 currentView;

    /**
     * While non-null, handle forwards each event straight to this handler without consulting the
     * others. StateListener clears it when the handler stops running, and reset also clears it.
     */
    private ToolHandler activeHandler;


    /**
     * Adds the new handler. The method does nothing
     * if the parameter is <code>null</code>.
     * @param value The handler to add.
     */
    public void addHandler(ToolHandler value) {
        if (value != null) {
            this.handlers.add(value);
        }
    }


    /**
     * Removes the handler if it had been added.
     * The method does nothing  if the parameter is <code>null</code>.
     * @param value The handler to remove.
     */
    public void removeHandler(ToolHandler value) {
        if (value != null) {
            this.handlers.remove(value);
        }
    }


    /**
     * Returns the managed handlers.
     * @return An unmodifiable collection of all added handlers.
     */
    public Collection getHandlers() {
        return this.handlerView;
    }

    // Tool semantics


    public Tool attachTo(Item2 item, View2 view,
                            double viewX, double viewY, Context2 ctx) {
        // A disabled dispatcher also forgets any earlier view and item before declining.
        if (!isEnabled()) {
            this.currentView = null;
            this.currentItem = null;
            return null;
        }
        // Must be assigned before findHandler, because it binds each handler to these fields.
        this.currentView = view;
        this.currentItem = item;
        if (findHandler(viewX, viewY) != null) {
            return this;
        }
        // No handler hit, so the fields are cleared and later binds do not see this view or item.
        this.currentView = null;
        this.currentItem = null;
        return null;
    }


    public boolean accepts(Event value) {

        double worldX = value.getX();
        double worldY = value.getY();

        for (Iterator i = this.handlers.iterator(); i.hasNext(); ) {
            ToolHandler curr = (ToolHandler)i.next();
            curr.bind(this.currentView, this, this.currentItem);
            boolean hit = curr.hitTest(worldX, worldY);
            // The same handler must both hit and accept; one that accepts without hitting is
            // skipped. The loop returns on its first pass, so it acts as an if.
            while (hit && curr.accepts(value)) {
                return true;
            }
        }
        return false;
    }


    /*
     * Resets the dispatcher, throwing away current handler and restoring the
     * java.awt.Cursor.DEFAULT_CURSOR, if necessary.
     */
    public void reset() {
        // The active handler is reset only while it is running, but it is dropped in either case.
        if (this.activeHandler != null) {
            if (this.activeHandler.isRunning()) {
                this.activeHandler.reset();
            }
            this.activeHandler = null;
        }
        // The cursor is restored while the view is still referenced, since the reference is nulled
        // right after.
        if (this.currentView != null) {
            this.currentView.setViewCursor(Cursor.getDefaultCursor());
            this.currentView = null;
        }
        this.currentItem = null;
        // Binding nulls leaves handlers holding no reference to the old view, dispatcher or item.
        for (Iterator i = this.handlers.iterator(); i.hasNext(); ) {
            ToolHandler handler = (ToolHandler)i.next();
            handler.bind(null, null, null);
        }
        super.reset();
    }


    public void handle(Event value) {
        // Unlike accepts, acceptance alone chooses the handler here; no hitTest is required.
        if (this.activeHandler == null) {
            double worldX = value.getX();
            double worldY = value.getY();
            Cursor cursor = null;
            boolean hit = false;
            for (Iterator i = this.handlers.iterator(); i.hasNext(); ) {
                ToolHandler handler = (ToolHandler)i.next();
                handler.bind(this.currentView, this, this.currentItem);
                boolean willHandle = handler.accepts(value);
                if (willHandle) {
                    this.activeHandler = handler;
                    // The listener is registered before activate and the first handle call, so a
                    // stop during either still clears activeHandler.
                    this.activeHandler.addChangeListener(this.stateListener);
                    this.activeHandler.activate();
                    this.activeHandler.handle(value);
                    break;
                }
                // Only handlers that declined reach this point. The cursor is the first non-null
                // one among handlers that hit: if A hits and returns null and B hits and returns a
                // hand cursor, the hand is used.
                if (handler.hitTest(worldX, worldY)) {
                    hit = true;
                    if (cursor == null) {
                        cursor = handler.cursorFor(value);
                    }
                }
            }
            // the handler may already have finished and been released
            if (this.activeHandler != null) {
                return;
            }
            // The pointer is over a handler's area but no handler accepted, so the dispatcher
            // stays attached and only updates the cursor.
            if (hit && (this.currentView != null)) {
                if (cursor != null) {
                    this.currentView.setViewCursor(cursor);
                } else {
                    this.currentView.setViewCursor(Cursor.getDefaultCursor());
                }
                return;
            }
            // Nothing accepted or hit, so view, item and handler bindings are all dropped.
            reset();
        } else {
            // The active handler gets the event even if the point lies outside its hitTest area.
            this.activeHandler.handle(value);
        }
    }


    /**
     * Returns the first handler, in insertion order, whose hitTest hits after binding, or null if
     * none does. The loop returns on its first hit.
     */
    private ToolHandler findHandler(double worldX, double worldY) {
        if (!this.handlers.isEmpty()) {
            for (Iterator i = this.handlers.iterator(); i.hasNext(); ) {
                ToolHandler handler = (ToolHandler)i.next();
                handler.bind(this.currentView, this, this.currentItem);
                ToolHandler result = handler;
                while (result.hitTest(worldX, worldY)) {
                    return result;
                }
            }
        }
        return null;
    }

    private final class StateListener
                                  implements ChangeListener {

        private final ToolDispatcher owner;


        private StateListener() {
            this.owner = ToolDispatcher.this;
        }


        // interface ChangeListener


        public void stateChanged(ChangeEvent e) {
            Tool tool = (Tool)e.getSource();
            // Called on every state change of the active handler, but only a stop releases it. The
            // listener removes itself so the stopped handler no longer calls back.
            if (!tool.isRunning()) {
                tool.removeChangeListener(this);
                this.owner.activeHandler = null;
            }
        }
    }

    /**
     * Never hits and has no cursor, so findHandler never picks it. Only the acceptance scan in
     * handle can make it active.
     */
    public static class ClickHandler extends AbstractTool
                                              implements ToolHandler {

        /**
         * Weak references keep a bound handler from holding the view or dispatcher alive. If
         * either has been collected, replayClick does nothing.
         */
        WeakReference viewRef = new WeakReference(null);
        WeakReference toolRef = new WeakReference(null);


        protected boolean isClick(Event value) {
            // Counts as a click when the id is 500 with a button other than 1, or when the id is
            // 506 with any button.
            return (value.getId() == 500
                && value.getButton() != 1) || value.getId()
                                      == 506;
        }


        public boolean accepts(Event value) {
            return isClick(value);
        }


        public void handle(Event value) {
            reset();
            if (isClick(value)) {
                replayClick(value);
            }
        }


        public void bind(View2 view,
                                         ToolDispatcher owner, Item2 canvasItem) {
            // canvasItem is not stored; only the view and dispatcher are needed for replay.
            this.viewRef = new WeakReference(view);
            this.toolRef = new WeakReference(owner);
        }


        public boolean hitTest(double worldX, double worldY) {
            return false;
        }


        public Cursor cursorFor(Event value) {
            return null;
        }


        protected void replayClick(Event value) {
            View2 view = (View2)this.viewRef.get();
            ToolDispatcher tool = (ToolDispatcher)this.toolRef.get();
            if ((view == null) || (tool == null)) {
                return;
            }
            Object source = value.getSource();
            // Only an InputEvent2 source carries the recorded press, drag, release and click
            // events.
            if (!(source instanceof InputEvent2)) {
                return;
            }
            InputEvent2 ce = (InputEvent2)source;
            Handle handle = null;
            // The event source's ancestors are searched first for an active Handle; the view modes
            // are used only if none is found.
            for (Component2 curr = ce.getParent(); curr != null; curr = curr.getParent()) {
                if (curr.isActive() && curr instanceof Handle) {
                    handle = (Handle)curr;
                    break;
                }
            }
            if (handle == null) {
                for (Iterator i = view.getViewModes(); i.hasNext(); ) {
                    Component2 curr = (Component2)i.next();
                    if (curr.isActive() && curr instanceof Handle) {
                        handle = (Handle)curr;
                        break;
                    }
                }
            }
            if (handle != null) {
                // Disabled for the replay so that attachTo returns null and the dispatcher does
                // not claim the replayed events. The finally block re-enables it even if the
                // handle throws.
                tool.setEnabled(false);
                tool.reset();
                try {
                    long eventTime;
                    // Replays press, drag, release and click in that order. Each step needs the
                    // handle still active and a recorded event newer than the last replayed one.
                    // With press at 100 and drag at 90, the drag is skipped, and the release is
                    // then compared against 100.
                    if (handle.isActive()
                        && (ce.getLastPressEvent() != null)
                        && (ce.getLastPressEvent().getWhen() > 0)) {
                        eventTime = ce.getLastPressEvent().getWhen();
                        handle.mousePressed(ce.getLastPressEvent());
                        if (handle.isActive()) {
                            if ((ce.getLastDragEvent() != null)
                                && (ce.getLastDragEvent().getWhen() > eventTime)) {
                                eventTime = ce.getLastDragEvent().getWhen();
                                handle.mouseDragged(ce.getLastDragEvent());
                            }
                            if (handle.isActive()) {
                                if ((ce.getLastReleaseEvent() != null)
                                    && (ce.getLastReleaseEvent().getWhen() > eventTime)) {
                                    eventTime = ce.getLastReleaseEvent().getWhen();
                                    handle.mouseReleased(ce.getLastReleaseEvent());
                                    if (handle.isActive()
                                        && (ce.getLastClickEvent() != null)
                                        && (ce.getLastClickEvent().getWhen() > eventTime)) {
                                        handle.mouseClicked(ce.getLastClickEvent());
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    tool.setEnabled(true);
                }
            }
        }
    }
}
