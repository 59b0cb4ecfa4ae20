package app.layout3;

import java.awt.Cursor;

/**
 * Unit of interactive behavior that operates within the {@link ToolManager}
 * dispatch pipeline.
 *
 * <p>A handler declares whether it wants a given 2D mouse event via
 * {@link #accepts(Mouse2DEvent)} and, by reporting {@link #containsPoint(double, double)},
 * whether the cursor should show its {@link #cursorFor(Mouse2DEvent) cursor}.
 * Handlers are registered inside {@link ToolManager}, which remains
 * responsible for the order in which events are offered.</p>
 */
public interface ToolHandler extends Interaction 
  {
    /**
     * Provide shared context to the handler before it participates in dispatch.
     *
     * @param canvas current visual host.
     * @param manager parent manager invoking this handler.
     * @param helper diagram node of the current interaction.
     */
    void attach(Canvas canvas, ToolManager manager, DiagramNode helper);

    /**
     * Determine whether {@code (worldX, worldY)} belongs to this handler.
     *
     * @param worldX x coordinate in world units.
     * @param worldY y coordinate in world units.
     * @return {@code true} when the point belongs to this handler.
     */
    boolean containsPoint(double worldX, double worldY);

    /**
     * Provide an optional cursor for a mouse event dispatched while the pointer
     * is over this handler.
     *
     * @param event 2D mouse event.
     * @return cursor to apply or {@code null} for no change.
     */
    Cursor cursorFor(Mouse2DEvent event);
  }
