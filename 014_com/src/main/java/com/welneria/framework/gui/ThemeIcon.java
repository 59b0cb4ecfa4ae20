package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.GrayFilter;

/**
 * An icon whose image has double resolution and is painted at half scale.
 * <p>
 * This is created by {@link IconLoader2#load(String, IconLoader2.ResourceResolver)}.
 */
public class ThemeIcon extends IconLoader2 {
	// the rendered disabled image
	private Image disabledImage;
	private IconLoader2 baseIcon;

	ThemeIcon(URL url, String name, IconLoader2 baseIcon) {
		super(url, name);
		this.baseIcon = baseIcon;
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		ImageObserver obs = getImageObserver();
		if (obs == null) {
			obs = c;
		}

		// The high resolution image; getImage is overridden to return the plain one.
		Image img = super.getImage();
		
		Graphics2D g2d = (Graphics2D) g.create(x, y, img.getWidth(obs), img
				.getHeight(obs));

		// The grayed image is built and fully loaded once, then cached for later disabled paints.
		if (c != null && !c.isEnabled()) {
			if (disabledImage == null) {
				disabledImage = GrayFilter.createDisabledImage(img);

				// be certain it's loaded before we use it!
				MediaTracker mt = new MediaTracker(c);
				mt.addImage(disabledImage, 0);
				try {
					mt.waitForAll();
				} catch (InterruptedException ire) {
					throw new RuntimeException(ire.getMessage());
				}
			}
			img = disabledImage;
		}

		// draw the double-resolution image at half scale
		g2d.scale(0.5, 0.5);
		g2d.drawImage(img, 0, 0, obs);
		g2d.scale(1.0, 1.0);

		g2d.dispose();
	}
	
	public Image getImage() {
		// return the image of the normal-resolution icon
		return baseIcon.getImage();
	}
	
	/**
	 * Halved to match the half-scale painting: a 32 pixel image reports 16.
	 */
	public int getIconWidth() {
	    return super.getIconWidth() / 2;
	}
	public int getIconHeight() {
	    return super.getIconHeight() / 2;
	}
}
