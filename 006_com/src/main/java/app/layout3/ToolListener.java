/*
 * Takes over a SnapDragTool drag: onStart at press, onUpdate on each move, then onEnd or onFinish.
 */
package app.layout3;

public interface ToolListener {
  void onStart(ToolEvent e);
  void onUpdate(ToolEvent e);
  void onEnd(ToolEvent e);
  void onFinish();
}
