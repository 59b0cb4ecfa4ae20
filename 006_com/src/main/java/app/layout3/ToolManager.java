package app.layout3;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An {@link Interaction} that dispatches mouse events to a set of
 * {@link ToolHandler} instances.
 *
 * <p>Handlers are offered events in registration order; the first handler
 * that {@link ToolHandler#accepts accepts} an event wins.</p>
 */
public class ToolManager extends AbstractTool implements ToolSource 
  {
    /**
     * Registered tool handlers.
     */
    private final Collection handlers = new ArrayList();

    /**
     * Read-only view of {@link #handlers}.
     */
    private final Collection handlerView = Collections.unmodifiableCollection(handlers);

    /**
     * Listener that clears the active handler when it finishes.
     */
    private final ManagerListener listener = new ManagerListener();

    /**
     * Shared helper exposed to handlers.
     */
    private DiagramNode canvas;

    /**
     * Editor of the current interaction.
     */
    private Canvas editor;

    /**
     * Handler capturing the current mouse sequence.
     */
    private ToolHandler activeHandler;

    public ToolManager()
      {
        super();
      }

    /**
     * Register a tool handler.
     *
     * @param handler handler to add; ignores nulls.
     */
    public void addHandler(ToolHandler handler)
      {
        if (handler != null)
            this.handlers.add(handler);
      }

    /**
     * Remove a previously registered handler.
     */
    public void removeHandler(ToolHandler handler)
      {
        if (handler != null)
            this.handlers.remove(handler);
      }

    /**
     * Read-only access to the registered handlers.
     */
    public Collection getHandlers()
      {
        return this.handlerView;
      }

    /**
     * The editor and canvas must be set before findHandler, because it passes them to every
     * handler through attach. They are cleared whenever this method returns null.
     */
    public Interaction beginInteraction(DiagramNode canvas, Canvas editor,
                                        double worldX, double worldY, HitTestResult hit)
      {
        if (this.isEnabled() == true)
          {
            this.editor = editor;
            this.canvas = canvas;

            ToolHandler handler = this.findHandler(worldX, worldY);
            if (handler != null)
                return this;

            this.editor = null;
            this.canvas = null;
            return null;
          }

        this.editor = null;
        this.canvas = null;
        return null;
      }

    public boolean accepts(Mouse2DEvent event)
      {
        double wx = event.getX();
        double wy = event.getY();

        for (Iterator iterator = this.handlers.iterator(); iterator.hasNext(); )
          {
            ToolHandler handler = (ToolHandler) iterator.next();
            // Every handler is attached again before it is asked, so it always sees the current
            // editor and canvas.
            handler.attach(this.editor, this, this.canvas);

            boolean contains = handler.containsPoint(wx, wy);

            // Handlers are tried in registration order. A handler wins only if it both contains
            // the point and accepts the event.
            if ((contains == true) && (handler.accepts(event) == true))
                return true;
          }
        return false;
      }

    public void reset()
      {
        this.activeHandler = null;

        if (this.editor != null)
          {
            this.editor.setCursor(Cursor.getDefaultCursor());
          }

        super.reset();
      }

    /**
     * While a handler is active, events go only to that handler. Otherwise the first handler that
     * accepts the event is activated, without any containment check.
     */
    public void update(Mouse2DEvent event)
      {
        if (this.activeHandler == null)
          {
            // Determine hovering cursor if no active handler is present.
            double wx = event.getX();
            double wy = event.getY();

            Cursor cursor = null;

            boolean overHandler = false;

            for (Iterator iterator = this.handlers.iterator(); iterator.hasNext(); )
              {
                ToolHandler handler = (ToolHandler) iterator.next();
                handler.attach(this.editor, this, this.canvas);

                if (handler.accepts(event) == true)
                  {
                    this.activeHandler = handler;

                    // The listener clears activeHandler once the handler stops being active.
                    // Without it, the manager would keep routing events to a finished handler.
                    this.activeHandler.addListener(this.listener);

                    this.activeHandler.start();
                    this.activeHandler.update(event);

                    break;
                  }

                if (handler.containsPoint(wx, wy) == true)
                  {
                    overHandler = true;
                    // The first handler under the pointer decides the cursor. A null cursor falls
                    // back to the default.
                    if (cursor == null)
                        cursor = handler.cursorFor(event);
                  }
              }

            if (this.activeHandler != null)
                return;

            if ((overHandler == true) && (this.editor != null))
              {
                if (cursor != null)
                  {
                    this.editor.setCursor(cursor);
                    return;
                  }

                this.editor.setCursor(Cursor.getDefaultCursor());
                return;
              }

            // Not over any handler: end this interaction.
            this.reset();
          }
        else
            this.activeHandler.update(event);
      }

    /**
     * Walk the handler list and return the first one whose
     * {@link ToolHandler#containsPoint(double, double)} reports containment.
     *
     * @param worldX world X.
     * @param worldY world Y.
     * @return matching handler or {@code null}.
     */
    private ToolHandler findHandler(double worldX, double worldY)
      {
        if (this.handlers.isEmpty() == false)
          {
            for (Iterator iterator = this.handlers.iterator(); iterator.hasNext(); )
              {
                ToolHandler handler = (ToolHandler) iterator.next();
                handler.attach(this.editor, this, this.canvas);

                if (handler.containsPoint(worldX, worldY))
                    return handler;
              }
          }
        return null;
      }

    /**
     * Listener attached to every active handler so the manager can drop it as
     * soon as the handler finishes.
     */
    private final class ManagerListener implements ChangeListener 
      {
        private ManagerListener()
          {
            super();
          }

        public void stateChanged(ChangeEvent event)
          {
            Interaction tool = (Interaction) event.getSource();
            // Intermediate changes are ignored. The listener detaches itself only when the tool
            // becomes inactive.
            if (tool.isActive() == false)
              {
                tool.removeListener(this);
                ToolManager.this.activeHandler = null;
              }
          }
      }
  }
