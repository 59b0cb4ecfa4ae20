/*
 * Lays out buttons in Swing Box rows or columns with their widths equalized to the widest one, and
 * adjusts the size and style of single buttons. createHorizontalRow and createVerticalColumn first
 * pass the children through equalizeButtonWidths, which puts a rigid-area gap in front of each
 * JButton. addWithGlue then adds the result, with optional glue. A button can opt out of
 * equalizing by setting its EQUALIZE_KEY client property to Boolean.FALSE.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ButtonLayoutUtils {
	private ButtonLayoutUtils() {}

	public static final int GLUE_NONE = 0;
	public static final int GLUE_LEADING = 0x1;
	public static final int GLUE_TRAILING = 0x2;
	public static final int GLUE_BOTH = GLUE_LEADING | GLUE_TRAILING;

	/**
	 * Creates a horizontal row of the given components, with equalized button widths.
	 * @param glue Where to include horizontal glue. Should use one of the GLUE_ constants.
	 */
	public static Box createHorizontalRow(Component[] components, int glue) {
		Box row = Box.createHorizontalBox();
		addWithGlue(row, withZeroSpacing(components), Box.createHorizontalGlue(), glue);
		return row;
	}

	public static Box createVerticalColumn(Component[] components, int glue) {
		Box col = Box.createVerticalBox();
		addWithGlue(col, withDefaultSpacing(components), Box.createVerticalGlue(), glue);
		return col;
	}

	/**
	 * The glue goes before the children when the GLUE_LEADING bit of glueType is set, and after
	 * them when the GLUE_TRAILING bit is set; null children are skipped.
	 */
	private static void addWithGlue(Box container, Component[] children, Component glue, int glueType) {
		if ((glueType & GLUE_LEADING) != 0) {
			container.add(glue);
		}
		for (Component component : children) {
			if (component != null) {
				container.add(component);
			}
		}
		if ((glueType & GLUE_TRAILING) != 0) {
			container.add(glue);
		}
	}

	public static Component[] withDefaultSpacing(Component[] items) {
		return equalizeButtonWidths(items, DEFAULT_DIMENSION);
	}

	public static Component[] withZeroSpacing(Component[] items) {
		return equalizeButtonWidths(items, ZERO_DIMENSION);
	}

	private static final Dimension ZERO_DIMENSION = new Dimension(0, 0);
	private static final Dimension DEFAULT_DIMENSION = new Dimension(0, 0);
	public static final Icon SPACER_ICON = new BlankIcon(0, 16);

	/**
	 * One pass builds the child list: it adds a gapSize rigid area in front of every JButton,
	 * whether that button opts out or not, and drops nulls. It also tracks the widest preferred
	 * width among buttons whose EQUALIZE_KEY is unset or TRUE.
	 */
	private static Component[] equalizeButtonWidths(Component[] children, Dimension gapSize) {
		List<Component> list = new LinkedList<Component>();
		List<JButton> buttons = new LinkedList<JButton>();
		int maxWidth = 0;
		for (Component component : children) {
			if (component instanceof JButton) {
				JButton button = (JButton) component;
				// Clear any explicit preferred size, allowing the button to reorient
				if (button.getText() != null && button.getText().length() != 0) {
					button.setPreferredSize(null);
				}
				Boolean equalize = (Boolean) button.getClientProperty(EQUALIZE_KEY);
				if (equalize == null || equalize) {
					maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
					buttons.add(button);
				}
				list.add(Box.createRigidArea(gapSize));
			}
			if (component != null) {
				list.add(component);
			}
		}
		// Apply the max width to any buttons that need to be equalized. This has to
		// be done as a second pass, once the maximum width is known.
		for (JButton button : buttons) {
			// Only the width changes and each button keeps its own height: buttons 60 and 80
			// pixels wide both become 80 wide, pinned as minimum and maximum too so a Box cannot
			// stretch or shrink them.
			Dimension size = button.getPreferredSize();
			size.width = maxWidth;
			button.setPreferredSize(size);
			button.setMinimumSize(size);
			button.setMaximumSize(size);
		}
		// toArray reuses the children array when the list fits, writing null after the last
		// element; with the inserted gaps the list is usually longer, and a new array is returned.
		return list.toArray(children);
	}

	/**
	 * Pins the component at its current preferred size by using that size as its size, minimum,
	 * maximum and preferred size.
	 */
	public static void fixSize(JComponent component) {
		Dimension size = component.getPreferredSize();
		component.setSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
		component.setPreferredSize(size);
	}

	public static final String EQUALIZE_KEY = "buttonEqualize";
	public static final String ORIGINAL_ICON_KEY = "originalIcon";

	public static <T extends AbstractButton> T applyMacStyle(T button) {
		return applyMacStyleIf(button, false);
	}

	/**
	 * Acts only on macOS under the IntelliJ look and feel with macified true. It clears min and
	 * max, then grows the preferred size by 4 each way and pins it, so 80x24 becomes 84x28.
	 */
	public static <T extends AbstractButton> T applyMacStyleIf(T button, boolean macified) {
		if (Util.isMacOS() && GuiUtils.isIntelliJLaf() && macified) {
			button.putClientProperty("JButton.buttonType", "bevel");
			button.setMinimumSize(null);
			button.setMaximumSize(null);
			Dimension size = button.getPreferredSize();
			size.height += 4;
			size.width += 4;
			button.setPreferredSize(size);
			button.setMinimumSize(size);
			button.setMaximumSize(size);
		}
		return button;
	}

	public static JButton applySpacerIcon(JButton button) {
		button.setIcon(GuiUtils.iconOrNullOnMac(SPACER_ICON));
		button.setIconTextGap(0);
		return button;
	}
}
