package com.zendeno.frontend.view.graph;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes images as PNG files with the ".png" extension.
 */
class PngImageWriter extends b.e.i
{
  @Override
  protected BufferedImage a(int width, int height)
  {
    // Type 1 is BufferedImage.TYPE_INT_RGB, so the image has no alpha channel.
    return new BufferedImage(width, height, 1);
  }

  @Override
  protected void a(BufferedImage image, OutputStream out)
    throws IOException
  {
    ImageIO.write(image, "PNG", new BufferedOutputStream(out));
  }

  @Override
  public String a() {
    return "Portable Network Graphics";
  }

  @Override
  public String b()
  {
    return ".png";
  }
}
