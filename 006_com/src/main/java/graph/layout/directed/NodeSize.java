/*
 * A mutable box whose width, height and depth each default to 15, copied per edge by the layouts
 * so that one copy can have its dimensions swapped. It also holds the static pass counter that the
 * layout classes read.
 */
package graph.layout.directed;

public class NodeSize {
   private double width = 15.0D;
   private double height = 15.0D;
   private double depth = 15.0D;
   // counter raised after a layout pass while Graph.passEnabled is set
   public static int passCount;

   public void setWidth(double width) {
      this.width = width;
   }

   public double getWidth() {
      return this.width;
   }

   public void setHeight(double height) {
      this.height = height;
   }

   public double getHeight() {
      return this.height;
   }

   public void setDepth(double depth) {
      this.depth = depth;
   }

   public double getDepth() {
      return this.depth;
   }

   /**
    * Field-by-field copy, so changing the copy never changes the original.
    */
   public NodeSize copy() {
      NodeSize copy = new NodeSize();
      copy.setWidth(this.getWidth());
      copy.setHeight(this.getHeight());
      copy.setDepth(this.getDepth());
      return copy;
   }
}
