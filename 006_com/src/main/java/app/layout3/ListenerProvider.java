/*
 * Lets a label strategy supply the ToolListener that takes over a SnapDragTool drag.
 */
package app.layout3;

public interface ListenerProvider {
  ToolListener getListener();
}
