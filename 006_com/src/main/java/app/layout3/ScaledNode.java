/*
 * Scales a node toward target's X and Y, read as factors of the start size, blending linearly with
 * progress. For example, width 40 with factor 2 at progress 0.5 gives 0.5*40 + 0.5*80 = 60.
 */
package app.layout3;

import app.tween.LayerAlgorithm;

final class ScaledNode extends SizeTween {
   public ScaledNode(NodeRealizer node, LayerAlgorithm scale, Lifecycle action, long timestamp, Callback callback) {
      super(node, scale, action, timestamp, callback);
   }

   public void setProgress(double deltaTime) {
      final double minusFade = 1.0 - deltaTime;
      node.setSize(minusFade * startWidth + deltaTime * (target.getX() * startWidth), minusFade * startHeight + deltaTime * (target.getY() * startHeight));
   }

}
