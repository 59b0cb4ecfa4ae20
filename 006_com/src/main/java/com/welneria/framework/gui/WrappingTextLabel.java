/*
 * Read-only, unfocusable text area styled like a label: it wraps at word boundaries, has no margin
 * or background, and uses the default label font, optionally restyled. updateUI rebuilds the look
 * from fontStyle, fontSize and border, so the fluent setters store a value and then call it.
 */
package com.welneria.framework.gui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Label with flexible width and auto-height.
 * 
 */
public class WrappingTextLabel extends JTextArea {
	
	private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);
	
	/**
	 * Zero means unset for both, so updateUI keeps the label font's value; Font.PLAIN is also zero
	 * and leaves the style unchanged.
	 */
	private int fontStyle;
	private float fontSize;
	private Border border;
	
	public WrappingTextLabel() {
		this("");
	}
	
	public WrappingTextLabel(String text) {
		setText(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setMargin(NO_MARGIN);
		updateUI();
	}
    
	public WrappingTextLabel useSmallerFont() {
		// Relative to the current font: starting from 12 pt, one call gives 11, and a second call
		// gives 10.
		fontSize = getFont().getSize() - 1;
		updateUI();
		return this;
	}
	
	public WrappingTextLabel withFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
		updateUI();
		return this;
	}
	
	public WrappingTextLabel withFontSize(int fontSize) {
		this.fontSize = fontSize;
		updateUI();
		return this;
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension minimumSize = super.getMinimumSize();
		minimumSize.width = 0;
		return minimumSize;
	}
	
	@Override
	public final void processEvent(AWTEvent awtEvent) {
	}
	
	@Override
	public void setBorder(Border border) {
		this.border = border;
		super.setBorder(border);
	}

	@Override
	public void updateUI() {
		setUI(new BasicTextAreaUI());
		invalidate();
		Font font = new JLabel().getFont();
		if (fontStyle != 0 && fontSize != 0.0f) {
			font = font.deriveFont(fontStyle, fontSize);
		} else if (fontStyle != 0) {
			font = font.deriveFont(fontStyle);
		} else if (fontSize != 0.0f) {
			font = font.deriveFont(fontSize);
		}
		setFont(font);
		setBorder(border);
		setOpaque(false);
	}
}
