/*
 * Restores a Swing ImageIcon from a serialized stream. Reading first runs the default field
 * restore for the description and observer, then reads a width, a height and an int pixel array,
 * and builds an AWT Image from the array in the default RGB color model when it is present.
 * getIcon assembles the icon from those parts on its first call and caches it under the instance
 * lock. Writing an instance always fails with an IOException.
 */
package app.icon;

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

public class IconHolder implements Serializable {
	public static final long SERIAL_ID = 532615968316031794L;
	private static final long serialUid = 532615968316031794L;
	private transient ImageIcon icon;
	private transient Image image;
	private ImageObserver observer;
	private String description;
	private int width = -1;
	private int height = -1;

	public static boolean debugMode;

	public synchronized ImageIcon getIcon() {
		if (icon == null) {
			icon = createIcon();
		}
		return icon;
	}

	private ImageIcon createIcon() {
		ImageIcon ic = new ImageIcon();
		ic.setDescription(description);
		if (image != null)
			ic.setImage(image);
		ic.setImageObserver(observer);
		return ic;
	}

	private void readObject(ObjectInputStream paramObjectInputStream)
			throws ClassNotFoundException, IOException {
		paramObjectInputStream.defaultReadObject();
		int width = paramObjectInputStream.readInt();
		int height = paramObjectInputStream.readInt();
		int[] pixels = (int[]) paramObjectInputStream.readObject();
		if (pixels != null) {
			Toolkit kit = Toolkit.getDefaultToolkit();
			ColorModel rgbDefault = ColorModel.getRGBdefault();
			// The scan size equals the width, so rows lie back to back: with width 16, pixel (3,
			// 2) comes from index 2 * 16 + 3 = 35.
			image = kit.createImage(new MemoryImageSource(width, height,
					rgbDefault, pixels, 0, width));
		}
	}

	private void writeObject(ObjectOutputStream paramObjectOutputStream)
			throws IOException {
		throw new IOException("writeObject not supported");
	}
}
