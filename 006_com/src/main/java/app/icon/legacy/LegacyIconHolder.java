/*
 * Deserializes an icon whose stream carries, after its default fields, two ints and an int pixel
 * array that are rebuilt into an AWT Image through a MemoryImageSource using the default RGB color
 * model. The image stays null when the array is null. getIcon lazily creates one ImageIcon from
 * the description, the image and the observer, and returns that same instance on later calls.
 * Serializing an instance throws an IOException.
 */
package app.icon.legacy;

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

public class LegacyIconHolder implements Serializable {
	public static final long SERIAL_ID = -962022720109015502L;
	private static final long serialUid = -962022720109015502L;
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
		// With no pixel data read, the icon keeps the empty image of a freshly built ImageIcon and
		// only carries the description and observer.
		if (image != null)
			ic.setImage(image);
		ic.setImageObserver(observer);
		return ic;
	}

	private void readObject(ObjectInputStream paramObjectInputStream)
			throws ClassNotFoundException, IOException {
		paramObjectInputStream.defaultReadObject();
		// These reads must follow the default fields in exactly this order, width, height, then
		// pixels, to match the stream layout.
		int width = paramObjectInputStream.readInt();
		int height = paramObjectInputStream.readInt();
		int[] pixels = (int[]) paramObjectInputStream.readObject();
		if (pixels != null) {
			Toolkit kit = Toolkit.getDefaultToolkit();
			ColorModel rgbDefault = ColorModel.getRGBdefault();
			image = kit.createImage(new MemoryImageSource(width, height,
					rgbDefault, pixels, 0, width));
		}
	}

	private void writeObject(ObjectOutputStream paramObjectOutputStream)
			throws IOException {
		throw new IOException("writeObject not supported");
	}
}
