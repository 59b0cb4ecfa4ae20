/*
 * Immutable record of one drag step sent to a ToolListener. It carries the SnapDragTool, which is
 * also the EventObject source, the dragged target, the extended modifier bits, the pointer point
 * and whether overlay snapping applied. SnapDragTool fills it in createEvent.
 */
package app.layout3;

import java.util.EventObject;

public class ToolEvent extends EventObject {
  private final SnapDragTool tool;
  private final ToolContext target;
  private final int modifiers;
  private final double pointX;
  private final double pointY;
  private final boolean passThrough;

  public ToolEvent(
    SnapDragTool tool,
    ToolContext target,
    int modifiers,
    double pointX,
    double pointY,
    boolean passThrough)
  {
    super(tool);
    this.tool = tool;
    this.target = target;
    this.modifiers = modifiers;
    this.pointX = pointX;
    this.pointY = pointY;
    this.passThrough = passThrough;
  }

  public SnapDragTool getTool() {
    return this.tool;
  }

  public ToolContext getTarget() {
    return this.target;
  }

  public int getModifiers() {
    return this.modifiers;
  }

  public double getPointX() {
    return this.pointX;
  }

  public double getPointY() {
    return this.pointY;
  }

  public boolean isPassThrough() {
    return this.passThrough;
  }

}
