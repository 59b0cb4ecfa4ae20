/*
 * Draws a fixed image whose box tracks a moving content painter. getBounds recomputes the top-left
 * corner as the content position minus half the image box, while width and height stay those of
 * the bounds given at construction. paint delegates to the content, and paintBody draws the image.
 */
package app.layout3;

import app.tween.LayerAlgorithm;
import graph.transform.PointUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

class ImageCropNode implements OverlayPainter {
   private final OverlayPainter content;
   private final BufferedImage image;
   private final Rectangle clip;
   private final LayerAlgorithm offset;
   private LayerAlgorithm position;

   /** Paints a snapshot image centered on the current position of the content. */
   ImageCropNode(OverlayPainter node, BufferedImage buffer, Rectangle bounds) {

      content = node;
      image = buffer;
      clip = new Rectangle((int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height);
      offset = PointUtils.create((double) bounds.getWidth() * 0.5,
                          (double) bounds.getHeight() * 0.5);
      position = new ContentPosition(content);
   }

   int getWidth() {
      return (int) clip.width;
   }

   int getHeight() {
      return (int) clip.height;
   }

   public void paintBody(Graphics2D g) {
      // Called only for its side effect of moving clip to the current position; without it the
      // image would be drawn at the previous location.
      getBounds();
      g.drawImage(image, (int) clip.x, (int) clip.y, null);
   }

   public void paint(Graphics2D g) {
      content.paint(g);
   }

   public Rectangle getBounds() {
      // Example: content at (100, 80) with a 40x20 box puts the top-left corner at (80, 70).
      clip.x = (int) (position.getX() - offset.getX());
      clip.y = (int) (position.getY() - offset.getY());
      return clip;
   }

   /**
    * Lets FilteredImageNode reach the image so filters can write into it.
    */
   static BufferedImage getImage(ImageCropNode inst) {
      return inst.image;
   }
}
