/*
 * Holds two global switches for color choice and derives colors from them: lightOrDarkColor picks
 * the normal or the alternate light color by the alternate flag and pairs it with a darkened copy,
 * while applyDarkTint darkens a color only while the dark-tint flag is on.
 */
package com.zendeno.core.util;

import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.profile.LineColors;

import java.awt.Color;

public class ThemeColors {

	private static boolean darkTintEnabled = false;
	private static boolean useAlternate = false;

	public static Color lightOrDarkColor(Color lightColor, Color alternativeLightColor) {
		Color effectiveLightColor = getUseAlternate() ? alternativeLightColor : lightColor;
		return new LightOrDarkColor(effectiveLightColor, darken(effectiveLightColor));
	}

	public static boolean getUseAlternate() {
		return useAlternate;
	}

	public static void setUseAlternate(boolean useAlternate) {
		ThemeColors.useAlternate = useAlternate;
	}

	public static void setDarkTintEnabled(boolean darkTintEnabled) {
		ThemeColors.darkTintEnabled = darkTintEnabled;
	}

	public static boolean getDarkTintEnabled() {
		return darkTintEnabled;
	}

	public static Color applyDarkTint(Color c) {
		return darkTintEnabled ? darken(c) : c;
	}

	/**
	 * Both lightOrDarkColor and applyDarkTint go through here, so changing the 0.8 factor changes
	 * every derived dark shade at once.
	 */
	public static Color darken(Color c) {
		return LineColors.scaleBrightness(c, 0.8f);
	}

}
