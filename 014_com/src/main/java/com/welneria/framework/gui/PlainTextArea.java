/*
 * Read-only, word-wrapping, non-focusable text area that ignores all events and looks like a
 * label. Each updateUI reinstalls the basic text area UI, takes the label font with any style or
 * size override, reapplies the stored border and turns transparent. The font setters store their
 * value and call updateUI to rebuild the font.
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

// A JTextArea with a ui that is like JLabel
@SuppressWarnings("serial")
public class PlainTextArea extends JTextArea {
	private final static Insets noMargin = new Insets(0, 0, 0, 0);
	
	/**
	 * Zero means unset for both fields, so Font.PLAIN (0) keeps the label's own style.
	 */
	private int fontStyle;
	private float fontSize;
	/**
	 * Recorded by setBorder so updateUI can reapply it after installing a new UI.
	 */
	private Border b;
	
	public PlainTextArea() {
		this("");
	}
	
	public PlainTextArea(String text) {
		setText(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		// No focus
		setRequestFocusEnabled(false);
		setFocusable(false);
		setMargin(noMargin);
		updateUI();
	}
	
	public PlainTextArea useSmallerFont() {
		// Reads the current font, which may already be derived, so each call shrinks it one more
		// point: 12 becomes 11, then 10.
		fontSize = getFont().getSize() - 1;
		updateUI();
		return this;
	}

	public PlainTextArea setFontStyle(int style) {
		this.fontStyle = style;
		updateUI();
		return this;
	}
	
	public PlainTextArea setFontSize(int size) {
		this.fontSize = size;
		updateUI();
		return this;
	}

	public Dimension getMinimumSize() {
		// Allow shrinking to zero width unless a minimum size was set
		Dimension size = super.getMinimumSize();
		if(! isMinimumSizeSet()) size.width = 0;
		return size;
	}
	
	// Ignore all events
	public final void processEvent(AWTEvent e) {
	}
	
	public void setBorder(Border b) {
		this.b = b;
		super.setBorder(b);
	}
	
	public void updateUI() {
		setUI(new BasicTextAreaUI());
		invalidate();

		Font font = new JLabel().getFont();
		if(fontStyle != 0 && fontSize != 0) {
			font = font.deriveFont(fontStyle, fontSize);
		} else if(fontStyle != 0) {
			font = font.deriveFont(fontStyle);
		} else if(fontSize != 0) {
			font = font.deriveFont(fontSize);
		}
		
		setFont(font);
		setBorder(b);
		setOpaque(false);
	}

}
