/*
 * Lifecycle that hides an edge at start, then sets its visibility to the constructor flag at
 * finish.
 */
package app.layout3;

final class FlagToggle implements Lifecycle {
   private final EdgeRealizer target;
   private final boolean flag;

   FlagToggle(EdgeRealizer r, boolean debugFlag) {
      target = r;
      flag = debugFlag;
   }

   public void start() {
      target.setVisible(false);
   }

   public void finish() {
      target.setVisible(flag);
   }
}
