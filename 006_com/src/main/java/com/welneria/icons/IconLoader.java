/*
 * Loads an icon from the images directory resolved relative to this class's package, so "a.png"
 * maps to com/welneria/icons/images/a.png; a missing resource passes a null URL on to
 * UrlImageIcon.
 */
package com.welneria.icons;

import com.welneria.framework.gui.UrlImageIcon;

import java.net.URL;

import javax.swing.Icon;

/**
 * Loads icons from the images resource directory.
 */
public class IconLoader {

	private static final String IMAGE_DIR = "images";

	public static Icon loadIcon(String icon) {
		return new UrlImageIcon(resolveResource(icon), icon);
	}

	private static URL resolveResource(String icon) {
		return IconLoader.class.getResource(IMAGE_DIR + '/' + icon);
	}
}
