/*
 * Node animation that wraps the content itself, with no snapshot. It attaches the wrapper to the
 * layer, and to the hook when one is set, before BaseNode's start runs. One constructor unpacks a
 * ShapeTransformer's scalars and points and also passes the transformer as the Animatable; the
 * other takes each part directly.
 */
package app.layout3;

import app.tween.Animatable;
import app.tween.LayerAlgorithm;
import app.tween.SizeData;

class ShapeNode extends BaseNode {
   ShapeNode(OverlayPainter node, Graph graph, ShapeTransformer transformer, Lifecycle action, long timestamp, Callback callback, EditorView renderer) {
      super(node, graph, ShapeTransformer.getFirst(transformer), ShapeTransformer.getSecond(transformer),
            ShapeTransformer.getStart(transformer), ShapeTransformer.getEnd(transformer), transformer, action, timestamp, callback, renderer);
   }


   ShapeNode(OverlayPainter node, Graph graph, SizeData scale, SizeData scaleEnd, LayerAlgorithm translate, LayerAlgorithm translateEnd, Animatable rotate, Lifecycle action, long timestamp, Callback callback, EditorView renderer) {
      super(node, graph, scale, scaleEnd, translate, translateEnd, rotate, action, timestamp, callback, renderer);
   }

   public void start() {
      // Each start makes a new wrapper, replacing any earlier one held in the inherited field.
      wrapper = new NodeWrapper(content);
      attachWrapper(wrapper);
      layer.attach(wrapper);
      if (hook != null) {
         hook.attach(wrapper);
      }
      super.start();
   }
}
