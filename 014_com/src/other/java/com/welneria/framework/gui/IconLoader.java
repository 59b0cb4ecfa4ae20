/*
 * Loads images from an images folder inside this class's package on the classpath, caching each
 * result by file name. It also exposes a fixed set of common icons loaded when the class
 * initializes, and styleToolbarButton turns a button into a 28 by 28 icon-only toolbar button.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {
	private static final IconLoader2.ResourceResolver imageResolver = new IconLoader2.ResourceResolver() {
		@Override
		public URL getImageUrl(String name) {
			// A relative name resolves against this class's package, so "add_16.png" becomes
			// images/add_16.png under that package; getResource returns null when the file is
			// absent.
			return IconLoader.class.getResource(imageDir + "/" + name);
		}
	};
	private static Map<String, IconLoader2> iconCache = new HashMap<>();

	public static final Icon addIcon = loadIcon("add_16.png");
	public static final Icon removeIcon = loadIcon("remove_16.png");
	public static final Icon upIcon = loadIcon("up_16.png");
	public static final Icon downIcon = loadIcon("down_16.png");
	public static final Icon editIcon = loadIcon("edit_16.png");
	public static final Icon editLargeIcon = loadIcon("edit_32.png");
	public static final Icon nameEditIcon = loadIcon("name_edit_32.png");
	public static final Icon keyIcon = loadIcon("key_32.png");
	public static final Icon helpIcon = loadIcon("help_16.png");
	public static final Icon helpDisabledIcon = loadIcon("help_disabled_16.png");
	public static final Icon helpSmallIcon = loadIcon("help_14.png");
	public static final Icon searchIcon = loadIcon("search_16.png");
	public static final Icon folderOpenIcon = loadIcon("folder_open_16.png");
	public static final Icon folderClosedIcon = loadIcon("folder_closed_16.png");
	public static final Icon bulletIcon = loadIcon("bullet_12.png");
	public static final Icon menuIcon = loadIcon("hamburger_24.png");
	public static final Icon checkboxIcon = loadIcon("checkbox_16.png");

	/**
	 * As a compile-time constant, this value is already available to the icon loads declared above
	 * it during class initialization.
	 */
	private static final String imageDir = "images";
	private static final Dimension BUTTON_SIZE = new Dimension(28, 28);

	public static void styleToolbarButton(AbstractButton button) {
		// The text is cleared and all three sizes get one value, so layouts keep the button square
		// at 28 by 28.
		button.setText(null);
		button.setMinimumSize(BUTTON_SIZE);
		button.setPreferredSize(BUTTON_SIZE);
		button.setMaximumSize(BUTTON_SIZE);
		if (Util.isMacOS()) {
			button.putClientProperty("JButton.buttonType", "toolbar");
		}

		Action a = button.getAction();
		if (a != null) {
			ToolbarAction.updateTooltip(button, a);
		}
	}

	public static ImageIcon loadIcon(String name) {
		IconLoader2 icon = iconCache.get(name);
		if (icon == null) {
			icon = IconLoader2.load(name, imageResolver);
			if (icon == null) {
				System.err.println("Could not load common icon " + name);
			}
			// A failed load caches null, so the next call for that name tries again and prints the
			// message again.
			iconCache.put(name, icon);
		}
		return icon;
	}

	public static URL findImageUrl(String image) {
		return imageResolver.getImageUrl(image);
	}
}
