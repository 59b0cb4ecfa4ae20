package app.layout3;

import app.tween.Position;

final class ShapeRef implements Position {
   private NodeRealizer shape;

   /** Exposes the center of a node as a settable <tt>Position</tt>. */
   public ShapeRef(NodeRealizer node) {
      shape = node;
   }

   /**
    * Writes go straight to the node's center; setShape retargets later writes to another node.
    */
   public void setX(double nuX) {
      shape.setCenterX(nuX);
   }

   public void setY(double nuY) {
      shape.setCenterY(nuY);
   }


   public NodeRealizer getShape() {
      return shape;
   }

   public void setShape(NodeRealizer s) {
      shape = s;
   }
}
