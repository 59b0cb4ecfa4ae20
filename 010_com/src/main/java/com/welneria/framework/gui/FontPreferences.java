package com.welneria.framework.gui;

import com.welneria.framework.listener.OperatingSystem;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Resolves font names to use, preferring the Inter font when it is installed.
 */
public class FontPreferences {
	public static final String interFamily = "Inter";

	/**
	 * Returns true if Inter font is installed on the machine.
	 */
	public static boolean isInterAvailable() {
		return isFontInstalled(interFamily);
	}

	/**
	 * Checks if a font is installed
	 */
	public static boolean isFontInstalled(String family) {
		var ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// The family list is read again on every call, and the match is exact and case-sensitive
		// on the family name.
		var installedFonts = Arrays.stream(ge.getAvailableFontFamilyNames())
				.collect(Collectors.toSet());
		return installedFonts.contains(family);
	}

	/**
	 * Scales the UIManager font key 'defaultFont' by the scale factor provided
	 * if this font is available. If it's not available, it just leaves 'defaultFont'
	 * as-is
	 * 
	 * @param factor scaling to apply to the default font if available
	 */
	public static void scaleDefaultFont(float factor) {
		if (!isInterAvailable()) {
			return;
		}
		// The size comes from a fixed 13, not the current size, so repeated calls don't compound:
		// a factor of 1.25 always gives 16.25. Requires a "defaultFont" entry in UIManager.
		UIManager.put("defaultFont", UIManager.getFont("defaultFont").deriveFont(13f * factor));
	}

	/**
	 * Return the name to be used for font family preference. It will return
	 * 'Inter' if {@link OperatingSystem#isMac()} holds and the font is found, null otherwise.
	 */
	public static String preferredFontName() {
		// On any platform other than Mac this returns null, even when Inter is installed.
		boolean fontAvailable = OperatingSystem.isMac() && isInterAvailable();
		return fontAvailable ? interFamily : null;
	}

	/**
	 * Adds a top padding of 28px to the panel through an empty border.
	 * 
	 * @param panel panel to be modified with empty border
	 */
	public static void applyTopPadding(JPanel panel) {
		panel.setBorder(new EmptyBorder(28, 0, 0, 0));
	}
}
