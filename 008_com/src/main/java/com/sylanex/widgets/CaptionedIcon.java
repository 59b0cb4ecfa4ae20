/*
 * Paints an optional icon with lines of smaller text centred beneath it, and reports their
 * combined size as its own icon size. A hidden JLabel, given a font two points below a default
 * button font, is reused to measure each line, and its one-line height is the fixed line height.
 * Width and height are cached and recomputed after setIcon, setLabels or setMinWidth clears the
 * cache. paintIcon and the icon returned by asDisabled both go through paintWithState, which picks
 * the normal or greyed icon and the matching text colour.
 */
package com.sylanex.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

/**
 * Draws multiline text under an icon.
 */
public class CaptionedIcon implements javax.swing.Icon {

	private static enum IconState {
		NORMAL, DISABLED;
	}

	private static final int DEFAULT_GAP = 1;
	/**
	 * Extra height that getIconHeight adds only when labels is non-empty.
	 */
	private int labelGap = 0;
	private Icon icon;
	/** Icon for disabled state (created on demand). */
	private Icon disabledIcon;
	private String[] labels;
	private JLabel labelComponent;
	/**
	 * -1 marks the cached size as stale, so getIconWidth and getIconHeight recompute it on their
	 * next call.
	 */
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	private int lineHeight;
	private int minWidth;

	/**
	 * Constructor.
	 * @param text Text to draw under the icon.
	 */
	public CaptionedIcon(Icon icon, String text) {
		this(icon, new String[] { text });
	}

	/**
	 * Constructor.
	 * @param texts Text to draw under the icon. Must not be null. Each element of this array represents a
	 * single line.
	 */
	public CaptionedIcon(Icon icon, String[] texts) {
		super();
		this.icon = icon;
		labels = texts;
		labelComponent = new JLabel(" ");
		// The font comes from a freshly created JButton, so the text matches the button font the
		// look and feel had when this icon was constructed.
		Font f = new JButton().getFont();
		Font font2 = f.deriveFont(f.getSize() - 2f);
		labelComponent.setFont(font2);
		// The preferred height of the one-space label is the height of one text line, used both
		// for painting and for the cached height.
		lineHeight = labelComponent.getPreferredSize().height;
	}

	public int getLabelGap() {
		return labelGap;
	}

	public void setLabelGap(int labelGap) {
		this.labelGap = labelGap;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
		invalidateCache();
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		// Dropping the greyed copy keeps it from showing the previous image.
		disabledIcon = null;
		invalidateCache();
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
		invalidateCache();
	}

	private void invalidateCache() {
		cachedWidth = -1;
		cachedHeight = -1;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		paintWithState(c, g, x, y, IconState.NORMAL);
	}

	public void paintWithState(Component c, Graphics g, int x, int y, IconState iconState) {
		// A disabled button forces the disabled look even when NORMAL was requested.
		if (c instanceof AbstractButton && !c.isEnabled()) {
			iconState = IconState.DISABLED;
		}
		Icon icon = getIconFor(iconState);
		int iconHeight = 0;
		if (icon != null) {
			// Centres the icon in the full width; for example, a total width of 60 and an icon of
			// 32 give a 14-pixel offset.
			int margin = (getIconWidth() - icon.getIconWidth()) / 2;
			icon.paintIcon(c, g, x + margin, y);
			iconHeight = icon.getIconHeight();
		}

		// Trailing null or empty lines still take height in getIconHeight; for example, two of
		// them with lineHeight 15 push the text down 2 * 15 / 2 = 15 pixels.
		int blanks = countTrailingBlanks();
		// shift the text down by half a line for each trailing blank line
		y += blanks * lineHeight / 2;
		// The font and colour of the shared Graphics are saved here and restored after the loop,
		// so later painting is unaffected.
		Font currentFont = g.getFont();
		Color currentColor = g.getColor();
		g.setFont(labelComponent.getFont());
		g.setColor(getTextColor(iconState));
		for (int i = 0; i < labels.length; i++) {
			String text = labels[i];
			if (text != null) {
				labelComponent.setText(text);
				int margin = (getIconWidth() - labelComponent.getPreferredSize().width) / 2;
				// The y argument of drawString is the baseline, so line i sits (i + 1) line
				// heights below the icon plus the one-pixel gap; null entries leave their slot
				// empty.
				g.drawString(text, x + margin, y + iconHeight + DEFAULT_GAP + lineHeight * (i + 1));
			}
		}
		g.setColor(currentColor);
		g.setFont(currentFont);
	}

	private Color getTextColor(IconState iconState) {
		Color color;
		switch (iconState) {
		case NORMAL:
			color = UIManager.getColor("Button.foreground");
			break;
		case DISABLED:
			// Falls back to the Button.disabledText key when the look and feel defines no
			// Button.disabledForeground.
			color = UIManager.getColor("Button.disabledForeground");
			if (color == null) {
				color = UIManager.getColor("Button.disabledText");
			}
			break;
		default:
			throw new RuntimeException(iconState.toString());
		}
		return color;
	}

	private Icon getIconFor(IconState state) {
		Icon icon;
		switch (state) {
		case NORMAL:
			icon = this.icon;
			break;
		case DISABLED:
			// A fresh greyed copy is built on every disabled paint; for an icon that is not an
			// ImageIcon, disabledIcon stays null and only the text is painted.
			if (this.icon != null && (this.icon instanceof ImageIcon)) {
				Image image = ((ImageIcon) this.icon).getImage();
				Image newImage = GrayFilter.createDisabledImage(image);
				disabledIcon = new IconUIResource(new ImageIcon(newImage));
			}
			icon = disabledIcon;
			break;
		default:
			throw new RuntimeException(state.toString());
		}
		return icon;
	}

	private int countTrailingBlanks() {
		int blankLines = 0;
		for (int i = labels.length - 1; i >= 0; i--) {
			// Counts back from the end until the first non-empty line; for example, {"Open", "",
			// null} gives 2.
			if (labels[i] != null && labels[i].length() > 0) {
				break;
			}
			blankLines++;
		}
		return blankLines;
	}

	public int getIconWidth() {
		if (cachedWidth < 0) {
			cachedWidth = icon == null ? 0 : icon.getIconWidth();
			for (String text : labels) {
				labelComponent.setText(text);

				cachedWidth = Math.max(cachedWidth, labelComponent.getPreferredSize().width);
			}
			// minWidth only raises the width; for example, an icon of 32, a widest line of 48 and
			// minWidth 64 give 64.
			cachedWidth = Math.max(minWidth, cachedWidth);
		}
		return cachedWidth;
	}

	public int getIconHeight() {
		if (cachedHeight < 0) {
			// Example: a 32-pixel icon, two labels, lineHeight 15 and labelGap 0 give 32 + 1 + 30
			// + 2 = 65.
			cachedHeight = (icon == null ? 0 : icon.getIconHeight()) + DEFAULT_GAP + lineHeight * labels.length
				+ DEFAULT_GAP * 2 + (labels.length > 0 ? labelGap : 0);
		}
		return cachedHeight;
	}

	/**
	 * Returns an icon that always paints this icon in its disabled state.
	 */
	public Icon asDisabled() {
		// Each call creates a new view that shares this icon's size, image and labels; only the
		// painting state differs.
		return new DisabledCaptionedIcon();
	}

	/**
	 * Size queries go to the outer icon, so every view stays in step with its cache.
	 */
	private abstract class CaptionedIconBase implements Icon {
		public int getIconWidth() {
			return CaptionedIcon.this.getIconWidth();
		}

		public int getIconHeight() {
			return CaptionedIcon.this.getIconHeight();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			paintWithState(c, g, x, y, getState());
		}

		protected abstract IconState getState();
	}

	private class DisabledCaptionedIcon extends CaptionedIconBase {

		@Override
		protected IconState getState() {
			return IconState.DISABLED;
		}
	}
}
