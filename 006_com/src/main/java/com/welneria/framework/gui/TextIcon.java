package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

// An icon that paints text vertically, either stacked glyph by glyph or
// rotated by 90 degrees.
public class TextIcon implements PropertyChangeListener, Icon {
	String text;

	// one string per character when stacked
	String[] lines;

	int[] widths;

	int[] charTypes;

	// size of the icon
	int width, height;

	// the height of the text glyphs
	int lineHeight, descent;

	// either ORIENT_STACKED, ORIENT_ROTATED_LEFT or ORIENT_ROTATED_RIGHT
	int mode;

	// the component using this icon
	Component component;

	static final int ALIGN_NONE = 0;

	static final int ALIGN_LEFT = 1;

	static final int ALIGN_RIGHT = 2;

	// no explicit orientation; it is chosen from the text
	public static final int ORIENT_HORIZONTAL = 0;

	// stack the text vertically; line up glyphs straight
	public static final int ORIENT_STACKED = 1;

	// stack the text vertically; rotate the glyphs to the left (towards the
	// south west corner)
	public static final int ORIENT_ROTATED_LEFT = 2;

	// stack the text vertically; rotate the glyphs to the right (towards the
	// south east corner)
	public static final int ORIENT_ROTATED_RIGHT = 4;

	/**
	 * Characters in this list are drawn shifted up and to the right when stacked.
	 */
	static final String SMALL_KANA = "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6";

	static final String PUNCTUATION = "\u3001\u3002";

	static final int FLAG_STACKED = ORIENT_STACKED;

	/**
	 * The value is 7: any of the stacked or rotated orientation bits.
	 */
	static final int FLAG_CENTER = ORIENT_STACKED | ORIENT_ROTATED_LEFT | ORIENT_ROTATED_RIGHT;

	static final int FLAG_ROTATE = ORIENT_ROTATED_RIGHT;

	/**
	 * The value is 6: only the two rotated orientation bits.
	 */
	static final int FLAG_ALIGN_MASK = ORIENT_ROTATED_LEFT | ORIENT_ROTATED_RIGHT;

	static final int FLAG_AUTO = 1 << 1;

	/**
	 * picks the orientation from the contents of the text
	 */
	public TextIcon(Component comp, String text) {
		this(comp, text, ORIENT_HORIZONTAL);
	}

	public TextIcon(Component component, String text, int hint) {
		this.component = component;
		this.text = text;
		this.mode = chooseMode(text, hint);
		layoutText();
		// The listener is never removed, so the component keeps this icon reachable for as long as
		// the component lives.
		this.component.addPropertyChangeListener(this);
	}

	public void setText(String text) {
		this.text = text;
		// The current mode serves as the hint, so a non-CJK text keeps the rotation it already
		// had.
		this.mode = chooseMode(text, mode);
		updateSize();
	}

	// respond to font changes
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		if ("font".equals(property)) {
			updateSize();
		}
	}

	void updateSize() {
		int w = getIconWidth();
		int h = getIconHeight();

		layoutText();

		// Only a size change invalidates the component; a same-size text change needs a repaint
		// from the caller.
		if (w != getIconWidth() || h != getIconHeight()) {
			component.invalidate();
		}
	}

	// internal method; computes the icon size and the per-character layout
	// for the current font of the component
	void layoutText() {
		FontMetrics fontMetrics = component.getFontMetrics(component.getFont());
		int fontAscent = fontMetrics.getAscent();
		int fontDescent = fontMetrics.getDescent();
		this.lineHeight = fontAscent + fontDescent;
		this.descent = fontDescent;

		if (mode == ORIENT_STACKED) {
			// Each char is one cell, so a surrogate pair is split across two cells.
			char[] carray = text.toCharArray();
			int len = carray.length;
			this.width = 0;
			this.lines = new String[len];
			this.widths = new int[len];
			this.charTypes = new int[len];
			for (int i = 0; i < carray.length; i++) {
				char ch = carray[i];

				this.widths[i] = fontMetrics.charWidth(ch);
				if (widths[i] > this.width) {
					this.width = widths[i];
				}

				this.lines[i] = new String(carray, i, 1);

				if (SMALL_KANA.indexOf(ch) >= 0) {
					charTypes[i] = ALIGN_LEFT;
				} else if (PUNCTUATION.indexOf(ch) >= 0) {
					charTypes[i] = ALIGN_RIGHT;
				} else {
					charTypes[i] = ALIGN_NONE;
				}
			}
			// Example: an ascent of 12 and a descent of 3 with 4 characters give 15 * 4 + 3 = 63.
			this.height = (fontAscent + fontDescent) * len + fontDescent;
		} else {
			this.width = this.lineHeight;
			// For rotated text the width is one line and the height is the text advance plus 5
			// pixels of padding at each end.
			this.height = fontMetrics.stringWidth(text) + 2 * PADDING;
		}
	}

	// paints the text, stacked or rotated according to the mode
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(c.getForeground());
		g.setFont(c.getFont());

		if (mode == ORIENT_STACKED) {
			// draw the text glyphs using the parameters established in
			// layoutText
			y += this.lineHeight;
			for (int i = 0; i < lines.length; i++) {
				int factor;
				switch (charTypes[i]) {
				case ALIGN_LEFT:
					factor = lineHeight / 3;
					g.drawString(lines[i], x + (factor / 2), y - factor);
					break;
				case ALIGN_RIGHT:
					factor = lineHeight - ((1 * lineHeight) / 3);
					g.drawString(lines[i], x + (factor / 2), y - factor);
					break;
				case ALIGN_NONE:
					g.drawString(lines[i], x + (width - widths[i]) / 2, y);
					break;
				}
				y += lineHeight;
			}
		} else {
			if (mode == ORIENT_ROTATED_LEFT) {
				// Rotating by -90 degrees about the bottom-right corner makes the text run bottom
				// to top.
				g.translate(x + width, y + height);
				((Graphics2D) g).rotate(-ROTATION_RADIANS);
				g.drawString(text, PADDING, -descent);
				((Graphics2D) g).rotate(ROTATION_RADIANS);
				g.translate(-(x + width), -(y + height));
			} else if (mode == ORIENT_ROTATED_RIGHT) {
				// Rotating by +90 degrees about the top-left corner makes the text run top to
				// bottom, with the baseline inside the icon.
				g.translate(x, y);
				((Graphics2D) g).rotate(ROTATION_RADIANS);
				g.drawString(text, PADDING, -descent);
				((Graphics2D) g).rotate(-ROTATION_RADIANS);
				g.translate(-x, -y);
			}
		}
	}

	/**
	 * returns the width of this icon
	 */
	public int getIconWidth() {
		return width;
	}

	/**
	 * returns the height of this icon
	 */
	public int getIconHeight() {
		return height;
	}

	/**
	 * returns the glyph orientation
	 * <p>
	 * text containing CJK code points is always stacked; otherwise the hint
	 * is used if it names an applicable orientation, else the text is rotated
	 */
	public static int chooseMode(String string, int hint) {
		boolean containsCJK = false;
		boolean containsRTL = false;
		int len = string.length();
		char[] carray = new char[len];
		string.getChars(0, len, carray, 0);
		for (int i = 0; i < carray.length; i++) {
			char ch = carray[i];
			// Only single chars in the Basic Multilingual Plane are checked; supplementary CJK
			// code points are not detected.
			if ((ch >= 0x4e00 && ch <= 0x9fff) || // CJK
					(ch >= 0x3400 && ch <= 0x4dff) || // CJK Ext A
					(ch >= 0xf900 && ch <= 0xfaff) || // CJK Compat
					(ch >= 0x3040 && ch <= 0x309f) || // Hiragana
					(ch >= 0x30a0 && ch <= 0x30ff) // Katakana
			) {
				containsCJK = true;
			}
			if ((ch >= 0x0590 && ch <= 0x05ff) || // Hebrew
					(ch >= 0x0600 && ch <= 0x06ff) || // Arabic
					(ch >= 0x0700 && ch <= 0x074f) // Syriac
			) {
				containsRTL = true;
			}
		}
		if (containsCJK) {
			return ORIENT_STACKED;
		}
		// With RTL text only the rotated bits (mask 6) count, so a hint of ORIENT_STACKED falls
		// through to a left rotation. Example: an RTL text with hint 1 gives 1 & 6 = 0, so the
		// result is ORIENT_ROTATED_LEFT.
		if ((hint & ((containsRTL) ? FLAG_ALIGN_MASK
				: FLAG_CENTER)) > 0) // use mode
		{
			// if it contains rtl, then only the rotated orientations can
			// apply
			return hint;
		}
		return (containsRTL) ? ORIENT_ROTATED_LEFT : ORIENT_ROTATED_RIGHT;
	}

	static final double ROTATION_RADIANS = Math.toRadians(90);

	static final int PADDING = 5;
}
