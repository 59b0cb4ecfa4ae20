/*
 * Image writer that renders into a BufferedImage of type 1, BufferedImage.TYPE_INT_RGB with no
 * alpha channel. It then encodes the image as PNG through ImageIO, with the description Portable
 * Network Graphics and the extension .png.
 */
package com.zendeno.frontend.view.graph;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import app.layout3.ImageWriter;

class PngImageWriter extends ImageWriter
{
  @Override
  protected BufferedImage createImage(int width, int height)
  {
    return new BufferedImage(width, height, 1);
  }

  @Override
  protected void writeImage(BufferedImage image, OutputStream out)
    throws IOException
  {
    BufferedOutputStream buffered = new BufferedOutputStream(out);
    ImageIO.write(image, "PNG", buffered);
    // Flushing pushes the buffered bytes into out. The wrapper is not closed, so out stays open
    // for the caller.
    buffered.flush();
  }

  @Override
  public String getDescription() {
    return "Portable Network Graphics";
  }

  @Override
  public String getExtension()
  {
    return ".png";
  }
}
