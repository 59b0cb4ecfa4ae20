/*
 * Shared icons and sizing for small toolbar-style buttons. The icon constants are loaded during
 * class initialization through loadIcon. This works although IMAGE_DIR is declared later, because
 * a static final String literal is a compile-time constant.
 */
package com.app.ui;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ToolButtons {

	public static final Icon ADD_ICON = loadIcon("add.png");

	public static final Icon REMOVE_ICON = loadIcon("remove.png");

	public static final Icon UP_ICON = loadIcon("up.png");

	public static final Icon DOWN_ICON = loadIcon("down.png");

	public static final Icon EDIT_SMALL_ICON = loadIcon("edit_16.png");

	public static final Icon EDIT_LARGE_ICON = loadIcon("edit_32.png");

	private static final String IMAGE_DIR = "images";

	private static final Dimension BUTTON_SIZE = new Dimension(28, 28);

	/**
	 * Pins minimum, preferred and maximum size to 28 by 28 so layouts cannot stretch the button;
	 * under Aqua it also asks for the toolbar button style.
	 */
	public static void styleToolButton(AbstractButton button) {
		button.setMinimumSize(BUTTON_SIZE);
		button.setPreferredSize(BUTTON_SIZE);
		button.setMaximumSize(BUTTON_SIZE);
		ButtonUtils.applyAlloyIcons(button);
		if (LookAndFeelUtils.isAqua())
			button.putClientProperty("JButton.buttonType", "toolbar");
	}

	static Class toolbarResourcesClass;

	public static Icon loadIcon(String name) {
		Class clazz = toolbarResourcesClass;
		if (clazz == null) {
			// ToolbarResources stands in this package, so the images resolve alike from this class.
			clazz = ToolButtons.class;
			toolbarResourcesClass = clazz;
		}
		// The relative path resolves against the class's package, e.g. images/add.png beside it.
		URL url = clazz.getResource(IMAGE_DIR + '/' + name);
		// Missing art gives a blank placeholder of the small icon size.
		ImageIcon icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

		return icon;
	}

}
