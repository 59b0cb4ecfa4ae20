/*
 * Shows a white, shadowless balloon popup pointing at a Swing component, and can fade it out and
 * hide it when the fade ends. The constructor builds an ArrowBalloonShape and hands it to the JIDE
 * BalloonTip base class. showAt works out a horizontal anchor from the target and passes it to the
 * base show. Once startFade creates a FadeAnimator, each frame callback repaints. paint then draws
 * the balloon into an offscreen buffer and composites it at the animator's alpha. When the popup
 * starts to close, the animator is stopped.
 */
package com.welneria.framework.gui.tooltip;

import com.welneria.framework.gui.FadeAnimator;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.OffscreenBuffer;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.BalloonTip;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class BalloonTooltip extends BalloonTip implements FadeAnimator.FadeListener {
	/**
	 * Zero-alpha colour painted over the whole buffer in paintToBuffer before the balloon is drawn
	 * into it.
	 */
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Null until the first faded paint; ensureBuffer reallocates it whenever the balloon's size
	 * changes.
	 */
	private OffscreenBuffer buffer;
	/**
	 * Null until startFade. While it is set and its alpha is below 1, paint takes the composited
	 * path.
	 */
	private FadeAnimator fader;

	/**
	 * Shows nothing unless the owner's window holds keyboard focus, so messages for background
	 * windows are dropped. Uses arrow position 0 and gap 25, and adds 16 px to the anchor before
	 * starting the timed fade.
	 */
	public static void showMessage(String msg, JComponent owner) {
		if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == SwingUtilities
				.getWindowAncestor(owner)) {
			BalloonTooltip tip = new BalloonTooltip(new HtmlTextPane(msg), 0, 25);
			tip.showAt(owner, 16, 0);
			tip.showTimed();
		}
	}

	/**
	 * Arrow position 0.5 with no gap.
	 */
	public BalloonTooltip(Component content) {
		this(content, 0.5, 0);
	}

	public BalloonTooltip(Component content, double arrowPos, int gap) {
		super(content);

		ArrowBalloonShape shape = new ArrowBalloonShape();
		shape.setPointerPosition(arrowPos);
		shape.setPointerOffset(gap);

		// The subclass hook runs before setBalloonShape, so its changes are already in place when
		// the base class receives the shape.
		configureShape(shape);
		setBalloonShape(shape);
		setShadowStyle(null);
		setBackground(Color.WHITE);
	}

	public void showAtComponent(JComponent component) {
		int gap = 0;
		showAt(component, gap, 0);
	}

	/**
	 * The anchor x is the left inset, plus half the icon width for a JLabel with an icon, or half
	 * the label width when it has none, plus gap. Other components use only the inset. Example: a
	 * label with left inset 2 and a 16 px icon gives 2 + 8 = 10, then the gap is added. A null
	 * component shows nothing.
	 */
	public void showAt(JComponent component, int gap, int pos) {
		if (component != null) {
			int offset = 0;
			Insets insets = component.getInsets();
			if (insets != null) {
				offset += insets.left;
			}

			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				Icon icon = label.getIcon();
				if (icon != null) {
					offset += icon.getIconWidth() / 2;
				} else {
					offset += component.getWidth() / 2;
				}
			}

			show(component, offset + gap, pos);
		}
	}

	/**
	 * Empty by default; override it to change corner radius, arrow size or direction.
	 */
	protected void configureShape(ArrowBalloonShape shape) {
	}

	public void showTimed() {
		// Fades out over 2000 ms, after which onFinished hides the balloon.
		startFade(2000);
	}

	/**
	 * The animator is given this balloon, which implements its listener interface through onFrame
	 * and onFinished.
	 */
	public void startFade(int duration) {
		this.fader = new FadeAnimator(this, duration);
	}

	@Override
	public void onFrame(float alpha) {
		// Alpha is not used here; paint reads it back from the fader during the repaint.
		repaint();
	}

	@Override
	public void onFinished() {
		hide();
	}

	@Override
	public void paint(Graphics g) {
		// Rendering first into the buffer lets one alpha apply to the finished image rather than
		// to each shape drawn. At full alpha the balloon paints directly.
		if (this.fader != null && this.fader.getAlpha() < 1) {
			paintToBuffer();
			// The composite goes on a copy, so the caller's Graphics keeps its own state.
			Graphics2D g2d = (Graphics2D) g.create();
			Composite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.fader.getAlpha());
			g2d.setComposite(alpha);
			this.buffer.paintTo(g2d);
		} else {
			super.paint(g);
		}
	}

	private void paintToBuffer() {
		ensureBuffer();

		Graphics2D g2d = this.buffer.createGraphics();
		Shape clip = g2d.getClip();
		g2d.setClip(clip);

		g2d.setColor(TRANSPARENT);
		g2d.fillRect(0, 0, buffer.getWidth(), this.buffer.getHeight());

		// The base class paints the balloon into the buffer instead of the screen.
		super.paint(g2d);
		g2d.dispose();
	}

	private void ensureBuffer() {
		// A buffer that matches the current width and height is reused.
		if ((buffer == null) || (buffer.getWidth() != this.getWidth()) || (buffer.getHeight() != this.getHeight())) {
			buffer = new OffscreenBuffer(this.getWidth(), this.getHeight(), false);
		}
	}

	@Override
	protected void customizePopup(JidePopup popup) {
		// Stops the animator as soon as the popup starts to close, by whatever route.
		popup.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (fader != null) {
					fader.stop();
				}
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		// Closing the balloon does not move focus back to its owner.
		popup.setReturnFocusToOwner(false);

		super.customizePopup(popup);
	}

}
