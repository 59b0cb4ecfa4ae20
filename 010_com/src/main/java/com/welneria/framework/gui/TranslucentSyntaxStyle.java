/*
 * Syntax style whose marker is a filled rectangle in the style's background color. A static flag
 * shared by all instances makes that fill drawn with alpha 0.65. The text color is given, and the
 * middle color is read lazily from the UI manager key "Label.foreground".
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.editor.SyntaxStyle;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Syntax style whose marker is painted with the style background, optionally translucent.
 */
public class TranslucentSyntaxStyle extends SyntaxStyle {

	/**
	 * Static, so setTranslucent affects every instance; it is read on each paintMarker call.
	 */
	private static boolean translucent = false;
	
	public static void setTranslucent(boolean translucent) {
		TranslucentSyntaxStyle.translucent = translucent;
	}

	public TranslucentSyntaxStyle(Color textColor, Color bgColor) {
		super(textColor, new LazyUiManagerColor("Label.foreground"), bgColor);
	}

	public void paintMarker(Graphics g, int xStart, int xEnd, int y, FontMetrics metrics) {
		Color oldColor = g.getColor();
    if (translucent) {
    	((Graphics2D)g).setComposite(AlphaComposite.SrcOver.derive(0.65f));
    }
		g.setColor(getBackground());
		// Example: with y 10, leading 1, max descent 3 and height 16, the rectangle spans y 14 to
		// 30.
		g.fillRect(xStart, y + metrics.getLeading() + metrics.getMaxDescent(), xEnd - xStart, metrics.getHeight());
		g.setPaintMode();
		// The caller's color is restored.
		g.setColor(oldColor);
	}
}
