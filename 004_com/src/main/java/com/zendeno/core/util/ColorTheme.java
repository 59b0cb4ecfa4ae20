package com.zendeno.core.util;

import com.zendeno.core.profile.LineColors;

import java.awt.Color;

/**
 * A static class to manage colors used throughout the application. It controls if colors have to be adapted.
 */
public class ColorTheme
{
	/**
	 * Both flags are static and unsynchronized, so they affect every caller in the JVM.
	 */
	private static boolean dimEnabled = false;

	private static boolean alternate = false;

	/**
	 * Returns the alternate color if alternation is requested, otherwise the normal color, dimmed if dimming is enabled.
	 *
	 * @param color	 the "normal" color
	 * @param alternate the alternate if alternation is requested
	 */
	public static Color pick(Color color, Color alternate)
	{
		// The choice between normal and alternate comes first, and dimming then applies to
		// whichever color was picked.
		return dim(isAlternate() ? alternate : color);
	}

	/**
	 * Returns whether the colors should be alternated.
	 */
	public static boolean isAlternate()
	{
		return alternate;
	}

	/**
	 * Sets whether to alter colors.
	 */
	public static void setAlternate(boolean alternate)
	{
		ColorTheme.alternate = alternate;
	}

	/**
	 * Enables dimming of colors.
	 */
	public static void setDimEnabled(boolean dimEnabled)
	{
		ColorTheme.dimEnabled = dimEnabled;
	}


	/**
	 * If dimming is activated, then return a dimmed version of the parameter, as set by {@link #setDimEnabled(boolean)},
	 * otherwise return the parameter.
	 */
	public static Color dim(Color color)
	{
		// Dimming scales the brightness by 0.8.
		return dimEnabled ? LineColors.scaleBrightness(color, 0.8f) : color;
	}
}
