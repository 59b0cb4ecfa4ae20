/*
 * Undecorated frame, centred on screen with the application's name and icons, that OptionDialogs
 * creates as a dialog owner and disposes afterwards.
 */
package com.welneria.framework.gui;

import com.welneria.framework.AppFramework;

import javax.swing.JFrame;

class OwnerFrame extends JFrame {
	OwnerFrame() {
		super(AppFramework.getInstance().getAppName());
		setUndecorated(true);
		setVisible(true);
		setLocationRelativeTo(null);
		SwingUtils.setIconImagesCompat(AppFramework.getInstance().getWindows(), this);
	}
}
