/*
 * Holds shared palette entries, each a LightOrDarkColor pairing two Color values, plus a plain
 * gray. registerDefaultColors() publishes most of them in the global UIManager defaults under
 * "DefaultColor.*" keys, so other code can look them up by name.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;

import javax.swing.UIManager;

public class ComponentSetup {

	// Define related color constants with LightOrDarkColor objects
	public static final LightOrDarkColor blue = new LightOrDarkColor(new Color(96, 165, 250), new Color(59, 130, 246));
	/**
	 * defaultBlue, infoBlue, defaultGreen, dangerRed, errorRed and defaultYellow reference the
	 * same instances as their base colors, so an identity comparison between an alias and its base
	 * is true.
	 */
	public static final LightOrDarkColor defaultBlue = blue;
	public static final LightOrDarkColor infoBlue = blue;
	public static final LightOrDarkColor green = new LightOrDarkColor(new Color(61, 204, 140), new Color(16, 185, 129));
	public static final LightOrDarkColor defaultGreen = green;
	public static final LightOrDarkColor yellow = new LightOrDarkColor(new Color(251, 191, 36), new Color(245, 158, 11));
	/**
	 * Both variants derive from yellow's light color only, via brightness adjustments of 90 and
	 * 30. yellow must be assigned earlier in declaration order, or this static initializer would
	 * read null.
	 */
	public static final LightOrDarkColor yellowVariant = new LightOrDarkColor(ColorUtils.adjustBrightness(yellow.getLightColor(), 90.0F),
			ColorUtils.adjustBrightness(yellow.getLightColor(), 30.0F));
	public static final LightOrDarkColor pink = new LightOrDarkColor(new Color(244, 114, 182), new Color(236, 72, 153));
	public static final LightOrDarkColor teal = new LightOrDarkColor(new Color(45, 212, 191), new Color(20, 184, 166));
	public static final LightOrDarkColor purple = new LightOrDarkColor(new Color(167, 139, 250), new Color(139, 92, 246));
	public static final LightOrDarkColor orange = new LightOrDarkColor(new Color(234, 179, 8), new Color(217, 119, 6));
	public static final LightOrDarkColor red = new LightOrDarkColor(new Color(244, 67, 54), new Color(211, 47, 47));
	public static final LightOrDarkColor dangerRed = red;
	public static final LightOrDarkColor errorRed = red;
	public static final LightOrDarkColor defaultYellow = yellow;

	// Other colors
	public static final Color gray = new Color(128, 128, 128);

	private ComponentSetup() {
		// Prevent instantiation
	}

	/**
	 * Each put overwrites any earlier value under the same key, so repeated calls are harmless.
	 * yellowVariant, gray and the aliases get no keys of their own.
	 */
	public static void registerDefaultColors() {
		UIManager.put("DefaultColor.blue", defaultBlue);
		UIManager.put("DefaultColor.blue", blue);
		UIManager.put("DefaultColor.green", green);
		UIManager.put("DefaultColor.yellow", yellow);
		UIManager.put("DefaultColor.pink", pink);
		UIManager.put("DefaultColor.teal", teal);
		UIManager.put("DefaultColor.orange", orange);
		UIManager.put("DefaultColor.purple", purple);
		UIManager.put("DefaultColor.red", red);

	}

}
