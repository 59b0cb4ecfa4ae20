/*
 * Scroll pane with small square arrow buttons, no mouse-wheel scrolling, and no border after any
 * UI update. The four arrow icons are loaded once in the static initializer and shared by every
 * instance. While updateButtonState runs the superclass update, a flag is raised, and revalidate
 * drops requests until it is lowered.
 */
package com.welneria.framework.gui;

import com.jidesoft.plaf.basic.BasicJideButtonUI;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * A simple scroll pane with small arrow buttons and wheel scrolling disabled.
 */
public class ArrowScrollPane extends SimpleScrollPane {

	private static final int DEFAULT_SIZE = 14;

	private static int buttonSize = DEFAULT_SIZE;
	public static final Icon arrowDown;
	public static final Icon arrowUp;
	public static final Icon arrowLeft;
	public static final Icon arrowRight;

	static {
		arrowDown = CommonIcons.svgIcon("scroll_down.svg", buttonSize);
		arrowUp = CommonIcons.svgIcon("scroll_up.svg", buttonSize);
		arrowLeft = CommonIcons.svgIcon("scroll_left.svg", buttonSize);
		arrowRight = CommonIcons.svgIcon("scroll_right.svg", buttonSize);
	}
	
	/**
	 * True only during super.updateButtonState; the finally block resets it even if that call
	 * throws, so revalidate cannot stay disabled.
	 */
	private boolean updatingButtonState = false;

	public ArrowScrollPane(Component aView, int aScrollPaneType, int aScrollBarType) {
		super(aView, aScrollPaneType, aScrollBarType);
		setBackground(CommonIcons.getTextBackground());
		putClientProperty("JScrollPane.smoothScrolling", false);
	}
	
	@Override
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);
		// The viewport follows the pane's opacity, so an opaque viewport cannot paint over a
		// transparent pane.
		getViewport().setOpaque(isOpaque);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// A UI update can install a border again, so it is cleared after super.updateUI.
		setBorder(null);
	}
	
	@Override
	protected void updateButtonState() {
		updatingButtonState = true;
		try {
			super.updateButtonState();
		}
		finally {
			updatingButtonState = false;
		}
	}
	
	@Override
	public void revalidate() {
		// Revalidation requested while the superclass toggles its buttons is skipped; other
		// callers revalidate normally.
		if (!updatingButtonState) {
			super.revalidate();
		}
	}
	
	public void mouseWheelMoved(MouseWheelEvent e) {
		// do nothing to disable wheel scrolling
	}
	
	protected AbstractButton createScrollButton(int orientation) {
		ScrollButton scrollBtn = new ScrollButton(orientation) {

			@Override
			public void updateUI() {
				setUI(new BasicJideButtonUI() {
					protected void paintBackground(Graphics g, AbstractButton button) {
						// A zero button state paints no background at all; any other state draws
						// only an outline in the UI's shadow color.
						if (JideSwingUtilities.getButtonState(button) != 0) {
							g.setColor(_shadowColor);
							g.drawRect(0, 0, button.getWidth(), button.getHeight());
						}
					}
				});
			}

			@Override
			public Dimension getPreferredSize() {
				// Scaled from DEFAULT_SIZE on each call, and the minimum size returns this same
				// value, so layouts cannot shrink the button.
				final int sz = GuiUtils.scaleInt(DEFAULT_SIZE);
				return new Dimension(sz, sz);
			}

			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}

		};
		scrollBtn.setButtonStyle(2);
		scrollBtn.setIcon(getArrowIcon(orientation));
		return scrollBtn;
	}

	private Icon getArrowIcon(int orientation) {
		Icon icon = null;
		// Orientation 1 gives the up arrow, 3 right, 5 down and 7 left; any other value returns
		// null, so the button gets no icon.
		switch (orientation) {
		case 1:
			icon = arrowUp;
			break;
		case 3:
			icon = arrowRight;
			break;
		case 5:
			icon = arrowDown;
			break;
		case 7:
			icon = arrowLeft;
			break;
		}
		return icon;
	}

}
