/*
 * Node animation that, on start, swaps in a cropped snapshot covering the content bounds plus a
 * 10-pixel margin on every side. It wraps that snapshot and attaches the wrapper to the layer, and
 * to the hook when one is set, before BaseNode's start runs. The ShapeTransformer constructor
 * unpacks the transformer's scalars and points, and also passes the transformer itself as the
 * Animatable.
 */
package app.layout3;

import app.tween.Animatable;
import app.tween.LayerAlgorithm;
import app.tween.SizeData;

import java.awt.Rectangle;

class ExpandedNode extends BaseNode {
   ExpandedNode(OverlayPainter node, Graph graph, ShapeTransformer transformer, Lifecycle action, long timestamp, Callback callback, EditorView renderer) {
      super(node, graph, ShapeTransformer.getFirst(transformer), ShapeTransformer.getSecond(transformer),
            ShapeTransformer.getStart(transformer), ShapeTransformer.getEnd(transformer), transformer, action, timestamp, callback, renderer);
   }


   ExpandedNode(OverlayPainter node, Graph graph, SizeData scale, SizeData scaleEnd, LayerAlgorithm translate, LayerAlgorithm translateEnd, Animatable rotate, Lifecycle action, long timestamp, Callback callback, EditorView renderer) {
      super(node, graph, scale, scaleEnd, translate, translateEnd, rotate, action, timestamp, callback, renderer);
   }

   public void start() {
      // The bounds are copied so that growing them cannot alter the content's own Rectangle.
      final Rectangle bounds = new Rectangle(content.getBounds());
      bounds.grow(10, 10);
      final ImageCropNode cropped = ImageOps.cropNode(content, bounds, flags);
      wrapper = new NodeWrapper(cropped);
      attachWrapper(wrapper);
      layer.attach(wrapper);
      if (hook != null) hook.attach(wrapper);
      super.start();
   }
}
