/*
 * Lifecycle that hides a ToolContext at start, then sets its visibility to the constructor value
 * at finish.
 */
package app.layout3;

final class VisibilityToggle implements Lifecycle {
   private final ToolContext target;
   private final boolean flag;

   VisibilityToggle(ToolContext node, boolean visibility) {
      target = node;
      flag = visibility;
   }

   public void start() {
      target.setVisible(false);
   }

   public void finish() {
      target.setVisible(flag);
   }
}
