package app.layout3;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Iterator;

/**
 * Tool that finishes the current interaction and replays the captured mouse
 * sequence on the first enabled edge tool.
 *
 * <p>The tool takes clicks with a button other than the first, and drags.</p>
 */
public class InteractionTool extends AbstractTool implements ToolHandler
  {
    /** Canvas the tool is attached to. */
    Canvas editor;

    /** Tool manager the tool is attached to. */
    ToolManager owner;

    public InteractionTool()
      {
        super();
      }

    /**
     * Determine whether the tool should intercept the event.
     *
     * @param event incoming event.
     * @return {@code true} for a click with a button other than the first,
     *         or for a drag.
     */
    protected boolean isDragStart(Mouse2DEvent event)
      {
        // This matches a click with any button but the first, or any drag event.
        return ((event.getId() == MouseEvent.MOUSE_CLICKED) && (event.getButton() != MouseEvent.BUTTON1))
                        || (event.getId() == MouseEvent.MOUSE_DRAGGED);
      }

    public boolean accepts(Mouse2DEvent event)
      {
        return this.isDragStart(event);
      }

    public void update(Mouse2DEvent event)
      {
        // Finish the current interaction.
        this.reset();

        if (this.isDragStart(event) == true)
          {
            this.replayMouseSequence(event);
          }
      }

    /**
     * Parameters are taken by position as canvas, manager and diagram node. The third is unused.
     */
    public void attach(Canvas pressEvent, ToolManager releaseEvent, DiagramNode clickEvent)
      {
        this.editor = pressEvent;
        this.owner = releaseEvent;
      }

    /**
     * This always returns false, so the manager never picks this tool through findHandler or
     * hover. It can only win through accepts in update.
     */
    public boolean containsPoint(double worldX, double worldY)
      {
        return false;
      }

    public Cursor cursorFor(Mouse2DEvent event)
      {
        return null;
      }

    /**
     * Re-dispatch the captured mouse sequence to the first enabled edge tool.
     *
     * @param event triggering event.
     */
    protected void replayMouseSequence(Mouse2DEvent event)
      {
        if ((this.editor == null) || (this.owner == null))
            return;

        // The event's target must be an interaction handler.
        Object interaction = event.getTarget();
        if (interaction instanceof InteractionHandler == false)
            return;

        InteractionHandler gesture = (InteractionHandler) interaction;
        EdgeValidator target = null;

        // Find the first enabled edge tool.
        for (AbstractTool2 next = gesture.getNextTool(); next != null; next = next.getNextTool())
          {
            if ((next.isEnabled() == true) && (next instanceof EdgeValidator))
              {
                target = (EdgeValidator) next;
                break;
              }
          }

        if (target == null)
          {
            // Fallback to any enabled edge tool in the canvas.
            for (Iterator iterator = this.editor.getTools(); iterator.hasNext(); )
              {
                AbstractTool2 next = (AbstractTool2) iterator.next();
                if ((next.isEnabled() == true) && (next instanceof EdgeValidator))
                  {
                    target = (EdgeValidator) next;
                    break;
                  }
              }
          }

        if (target != null)
          {
            // Disable the owner while the gesture is replayed.
            this.owner.setEnabled(false);

            // Reset the owner.
            this.owner.reset();

            try
              {
                // Replay the press on the edge tool.
                if ((target.isEnabled() == true) && (((InteractionHandler) interaction).getPressEvent() != null)
                                && (((InteractionHandler) interaction).getPressEvent().getWhen() > 0))
                  {
                    long when = ((InteractionHandler) interaction).getPressEvent().getWhen();

                    target.mousePressed(((InteractionHandler) interaction).getPressEvent());

                    // Then mouseDragged.
                    if ((target.isEnabled() == true) && (((InteractionHandler) interaction).getDragEvent() != null)
                                    && (((InteractionHandler) interaction).getDragEvent().getWhen() > when))
                      {
                        when = ((InteractionHandler) interaction).getDragEvent().getWhen();

                        target.mouseDragged(((InteractionHandler) interaction).getDragEvent());
                      }

                    // Finally mouseRelease.
                    if ((target.isEnabled() == true) && (((InteractionHandler) interaction).getReleaseEvent() != null)
                                    && (((InteractionHandler) interaction).getReleaseEvent().getWhen() > when))
                      {
                        when = ((InteractionHandler) interaction).getReleaseEvent().getWhen();

                        target.mouseReleased(((InteractionHandler) interaction).getReleaseEvent());

                        // The click is replayed only after a release has been replayed.
                        if ((target.isEnabled() == true) && (((InteractionHandler) interaction).getClickEvent() != null)
                                        && (((InteractionHandler) interaction).getClickEvent().getWhen() > when))
                            target.mouseClicked(((InteractionHandler) interaction).getClickEvent());
                      }
                  }
              } 
            finally
              {
                // Re-enable the owner.
                this.owner.setEnabled(true);
              }
          }
      }
  }
