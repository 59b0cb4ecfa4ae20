/*
 * Node animation that renders the content into an image on start. At each progress step it runs
 * that image through a pair of FilterBank filters chosen by progress. The result is written into
 * the cropped snapshot image that is painted in place of the content. The mirrored flag walks the
 * filter table in reverse.
 */
package app.layout3;

import app.tween.Animatable;
import app.tween.SizeData;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

final class FilteredImageNode extends BaseNode {
   private final boolean mirrored;
   private BufferedImage blurred;

   FilteredImageNode(OverlayPainter node, Graph rootLayer, SizeData z, Animatable action, boolean isBackward, Lifecycle adder, long time, Callback callback, EditorView observer) {
      super(node, rootLayer, z, OriginPoint.ORIGIN, FixedPoint.ZERO, FixedPoint.ONE, action, adder, time, callback, observer);
      this.mirrored = isBackward;
   }

   public void start() {
      final Rectangle bounds = new Rectangle(content.getBounds());
      bounds.grow(20, 20);
      blurred = ImageOps.renderImage(content, bounds, flags);
      final ImageCropNode cropped = ImageOps.cropImage(content, bounds);
      wrapper = new NodeWrapper(cropped);
      attachWrapper(wrapper);
      layer.attach(wrapper);
      if (hook != null) {
         hook.attach(wrapper);
      }
      super.start();
   }

   public void setProgress(double f) {
      super.setProgress(f);
      // Example: with 5 filter rows, f = 0.6 gives rint(2.4) = 2. f = 1 gives 4, which mirrored
      // turns into 0. f is expected in [0,1] to stay inside the table.
      int t = (int) Math.rint(f * (FilterBank.filters.length - 1));
      if (mirrored) {
         t = FilterBank.filters.length - 1 - t;
      }
      FilterBank.filters[t][1].filter(FilterBank.filters[t][0].filter(blurred, null),
                               ImageCropNode.getImage((ImageCropNode) NodeWrapper.getContent(wrapper)));
   }

   public void finish() {
      super.finish();
      // Drops the rendered image so it can be garbage-collected once the animation is over.
      blurred = null;
   }
}
