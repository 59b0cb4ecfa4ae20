package com.welneria.framework.gui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextAreaUI;

/** 
 * Non-editable, wrapping TextArea with the look of a JLabel for descriptional/informational text.
 * It does not take focus and ignores all events.
 */
public class InfoTextArea extends JTextArea {

	/**
	 * Zero insets let the text line up with neighbouring labels.
	 */
	private static final Insets noMargin = new Insets(0, 0, 0, 0);
	
	private boolean mediumFont;
	private boolean bold;
	private Border border;

	public InfoTextArea() {
		this("");
	}

	/**
	 * The text is set first and the UI is installed afterwards. The JLabel font then overrides the
	 * resolved font until the next updateUI(), such as a look-and-feel switch or
	 * enableMediumFont().
	 */
	public InfoTextArea(String text) {
		setText(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setMargin(noMargin);
		updateUI();
		setFont(new JLabel().getFont()); // Normal font
	}

	@Override
	public void setText(String text) {
		super.setText(text);
	}
	
	public InfoTextArea setRowCount(int rows) {
		setRows(rows);
		return this;
	}
	
	public InfoTextArea enableMediumFont() {
		mediumFont = true;
		updateUI(); // Force font change
		return this;
	}
	
	public InfoTextArea enableBold() {
		bold = true;
		updateUI(); // Force font change
		return this;
	}

	/** Always uses a BasicTextAreaUI instead of the look and feel's UI. */
	@Override
	public void updateUI() {
		// updateUI() also runs from the JTextArea constructor, before these fields are assigned,
		// so it must cope with a null border and both flags false.
		setUI(new BasicTextAreaUI());
		invalidate();
		setFont(resolveFont());
		// Reapplies the border cached by setBorder, so it survives installing a new UI.
		setBorder(border);
		setOpaque(false);
	}

	private Font resolveFont() {
		Font font = UIManager.getFont(mediumFont ? "medium.font" : "defaultFont");
		// The bold variant is derived from the resolved font, so it keeps that font's family and
		// size.
		return bold ? font.deriveFont(Font.BOLD) : font;
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		// A zero minimum width lets layouts shrink the area so the text wraps, unless a minimum
		// size was set explicitly.
		if (!isMinimumSizeSet()) {
			size.width = 0;
		}
		return size;
	}
	
	/**
	 * Final, and drops every event, so no mouse, key or focus handling ever reaches this
	 * component.
	 */
	@Override
	public final void processEvent(AWTEvent e) {
		// Ignore all events
	}

	@Override
	public void setBorder(Border border) {
		this.border = border;
		super.setBorder(border);
	}

}
