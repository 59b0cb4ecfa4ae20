/*
 * Holds a Swing icon whose pixels come only from Java deserialization: readObject rebuilds an AWT
 * image from a packed RGB array, and getIcon wraps that image, the description and the observer in
 * an ImageIcon on first use and caches it. Instances can be read but not written.
 */
package com.welneria.icons.lazy;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.ImageIcon;

public class LazyImageIcon implements Serializable {
  public static final long serialId = -962022720109015502L;
  private final static long serialIdCopy = -962022720109015502L;

  private transient ImageIcon icon;
  private transient Image image;
  private ImageObserver observer;
  private String description;
  private int imageWidth = -1;
  private int imageHeight = -1;

  public static boolean verbose = false;

  /**
   * Synchronized so concurrent first calls build one shared icon; being transient, icon is null
   * after deserialization and is rebuilt here.
   */
  public synchronized ImageIcon getIcon() {
    if (icon == null) {
      icon = createIcon();
    }
    return icon;
  }

  /* Internal Methods */
  private ImageIcon createIcon() {
    ImageIcon newIcon = new ImageIcon();
    newIcon.setDescription(description);
    if (image != null) {
      newIcon.setImage(image);
    }
    newIcon.setImageObserver(observer);
    return newIcon;
  }

  /**
   * After the default fields the stream must hold two ints and an int array, one default-RGB pixel
   * per entry in rows of width entries; a null array leaves the icon imageless.
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();

    int width = ois.readInt();
    int height = ois.readInt();
    int[] data = (int[]) ois.readObject();

    if (data != null) {
      Toolkit kit = Toolkit.getDefaultToolkit();
      ColorModel cm = ColorModel.getRGBdefault();
      image = kit.createImage(new MemoryImageSource(width, height, cm, data, 0, width));
    }
  }

  /**
   * Always throws, so serializing an instance fails.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    throw new IOException("writeObject not supported");
  }
}
