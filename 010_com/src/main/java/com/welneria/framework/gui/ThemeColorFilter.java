package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;

/**
 * Color filter for SVG icons that does three things:
 * <ul>
 * <li> adjust overall lightness of the icon by applying a gamma value to the luminance.
 * <li> tint the icons towards a hue provided in the filter's {@code tint} value
 * <li> raise dark mode icons to a brighter level by rolling off the 180-210 luminance range
 * </ul>
 */
public class ThemeColorFilter extends FlatSVGIcon.ColorFilter {
	/**
	 * Predefined gamma of 0.8, with a black tint
	 */
	public static final ThemeColorFilter blackFilter = new ThemeColorFilter(0.8f, Color.BLACK);
	/**
	 * Predefined gamma of 0.8, and a muted blue tint applied.
	 */
	public static final ThemeColorFilter blueFilter = new ThemeColorFilter(0.8f, new Color(71, 138, 201));
	/**
	 * kneeSlope is 30. On dark themes the knee maps 180–255 onto 180–210, so 255 becomes 210 and
	 * 217 becomes 187.
	 */
	private final static float kneeStart = 180;
	private final static float kneeRange = 75;
	private final static float kneeEnd = 210;
	private final static float kneeSlope = kneeEnd - kneeStart;
	private final float gamma;
	private final Color tint;

	/**
	 * creates color filter with specified properties
	 *
	 * @param gamma lightness adjustment with 1.0 = no color change, values < 1 lighten color and >
	 *              1 darken
	 * @param tint  Color to tint the icon towards
	 */
	public ThemeColorFilter(float gamma, Color tint) {
		this.gamma = gamma;
		this.tint = tint;
	}

	/**
	 * Applied the filter for the requested color
	 *
	 * @param color prior color
	 * @return new color after applying tint and gamma values. Gamma is applied to the luminance
	 * of the prior color.
	 */
	@Override
	public Color filter(Color color) {
		float lum = luminance(color.getRed(), color.getGreen(), color.getBlue()) / 255f;
		float rs = tint.getRed() / 255f;
		float gs = tint.getGreen() / 255f;
		float bs = tint.getBlue() / 255f;
		// Each channel is lum·(s + (1−s)·lum): black stays black and white stays white. At lum 0.5
		// with blueFilter's tint, red is 81 and blue is 114.
		int r = Math.round(255 * (lum * (rs + (1 - rs) * lum)));
		int g = Math.round(255 * (lum * (gs + (1 - gs) * lum)));
		int b = Math.round(255 * (lum * (bs + (1 - bs) * lum)));
		// Alpha passes through unchanged.
		return new Color(r, g, b, color.getAlpha());
	}

	private int luminance(int red, int green, int blue) {
		// Uses Rec. 709 luma weights, truncated to an int.
		int baseline = (int) (0.2126 * red + 0.7152 * green + 0.0722 * blue);
		// The exponent is 1/gamma: with gamma 0.8 it is 1.25, and a baseline of 128 becomes 107.
		int adjusted = (int) (255 * Math.pow(baseline / 255.0, 1.0 / gamma));
		adjusted = applyKnee(adjusted);
		return Math.min(adjusted, 255);
	}

	private int applyKnee(int baseline) {
		// Light themes, and values up to 180, pass through unchanged.
		if (!LafHelper.isDarkLaf() || baseline <= kneeStart) {
			return baseline;
		}
		// only roll off original between 180-210
		int adjusted = (int) (kneeStart + kneeSlope * Math.pow((baseline - kneeStart) / kneeRange, 2));
		return adjusted;
	}
}
