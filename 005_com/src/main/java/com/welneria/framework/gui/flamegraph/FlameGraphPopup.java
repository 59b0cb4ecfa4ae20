/*
 * Shows a node's styled text with a pin button; selecting text copies formatCopyText of the
 * selection to the system clipboard, clears the selection and shows a balloon near the popup.
 * Presses, releases and wheel events are converted into the flame view's coordinates and forwarded
 * to the controller, and a wheel event also hides the popup. When the mouse leaves the popup for a
 * point outside both the popup and the canvas, the controller's pointer and focus are cleared
 * unless the popup is pinned.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.PinnablePopup;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.jidesoft.swing.ResizablePanel;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Popup that displays the details of a flame graph node. Selected text is
 * copied to the clipboard.
 */
public class FlameGraphPopup<F extends FlameGraphNode> extends PinnablePopup {

	private FlameGraphTextPane<F> textPane;
	private FlameComponentBase<F> controller;
	/**
	 * Latest copy balloon, hidden when a new node is shown or the popup is hidden.
	 */
	private BalloonTooltip copyNotice;

	public FlameGraphPopup(FlameComponentBase<F> controller) {
		super(controller.getFlameView().getComponent(), true);
		this.controller = controller;
	}

	protected FlameComponentBase<F> getScreenBounds() {
		return controller;
	}

	public void showNode(F node, SearchContext search) {
		hideCopyNotice();
		textPane.render(node, search);
	}

	@Override
	protected void createPinButton() {
		super.createPinButton();
		textPane = new FlameGraphTextPane<>();
		styleComponent(textPane);
	}

	@Override
	protected void configurePopup() {
		super.configurePopup();
		Container content = getContentPane();
		content.setLayout(new MigLayout("insets 0, wrap", "[grow][]"));
		content.add(textPane, "growx, wmax 450");
		content.add(getPinButton(), "aligny top");
		textPane.getCaret().setSelectionVisible(true);
		textPane.addCaretListener(e -> {
			// An equal mark and dot means no selection; this also returns for the event that
			// select(0, 0) fires below.
			if (e.getMark() == e.getDot()) return;
			StringSelection selection = new StringSelection(formatCopyText(textPane.getSelectedText()));
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			textPane.select(0, 0);
			if (isShowing()) {
				// The popup's screen position is converted into canvas coordinates, and the
				// balloon is placed 10 pixels to its right.
				Point p = getLocationOnScreen();
				SwingUtilities.convertPointFromScreen(p, controller.getFlameView().getComponent());
				copyNotice = BalloonTooltip.create(
						Messages2.getString("selection.copied.to.clipboard.label"),
						controller.getFlameView().getComponent(), p.x + 10, p.y);
			}
		});
	}

	@Override
	public void hidePopupImmediately(boolean unpin) {
		super.hidePopupImmediately(unpin);
		hideCopyNotice();
	}

	private void hideCopyNotice() {
		if (copyNotice != null) {
			copyNotice.hide();
			copyNotice = null;
		}
	}

	protected String formatCopyText(String text) {
		return null;
	}

	@Override
	protected ResizablePanel createLightweightPopupContainer(Component owner) {
		ResizablePanel window = super.createLightweightPopupContainer(owner);
		installDismissListeners(window, window);
		return window;
	}

	@Override
	protected ResizableWindow createHeavyweightPopupContainer(Component owner) {
		ResizableWindow window = super.createHeavyweightPopupContainer(owner);
		installDismissListeners(window, window.getContentPane());
		return window;
	}

	/**
	 * A pinned popup counts as inside. Only MOUSE_EXITED is tested, and any other event counts as
	 * outside. The exit point counts as inside if it lies within the popup window or the canvas.
	 */
	private boolean isInsideArea(MouseEvent evt) {
		if (isPinned()) return true;
		if (evt.getID() == MouseEvent.MOUSE_EXITED) {
			Point screen = evt.getPoint();
			SwingUtilities.convertPointToScreen(screen, evt.getComponent());

			Window window = SwingUtilities.getWindowAncestor(evt.getComponent());
			Rectangle popup = new Rectangle(window.getLocationOnScreen(), window.getSize());

			JComponent canvas = controller.getFlameView().getComponent();
			Rectangle canvasRect = new Rectangle(canvas.getLocationOnScreen(), canvas.getSize());
			boolean insidePopup = popup.contains(screen);
			boolean insideCanvas = canvasRect.contains(screen);
			return insidePopup || insideCanvas;
		}
		return false;
	}

	private void installDismissListeners(Component wheelSource,
			Container glassPane) {
		// A wheel event hides the popup and then reaches the canvas as if the popup were not
		// there.
		wheelSource.addMouseWheelListener(evt -> {
			hidePopup();
			forwardWheel(evt);
		});
		glassPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent evt) {
				if (!isInsideArea(evt)) {
					controller.updatePointer((Point) null);
					controller.clearFocus();
				}
			}
		});
	}

	private void forwardWheel(MouseEvent evt) {
		JComponent canvas = controller.getFlameView().getComponent();
		canvas.dispatchEvent(convertEvent(evt));
	}

	@Override
	protected boolean usesSavedSize() {
		return false;
	}

	@Override
	protected void handleMousePressed(MouseEvent e) {
		super.handleMousePressed(e);
		forwardPress(e);
	}

	/**
	 * Acts only when no text is selected, so releasing after selecting text is not passed on as a
	 * click.
	 */
	protected void handleMouseReleased(MouseEvent e) {
		if (textPane.getSelectedText() == null) {
			super.handleMousePressed(e);
			forwardPress(e);
			controller.handleRelease(convertEvent(e));
		}
	}

	private void forwardPress(MouseEvent e) {
		controller.press(convertEvent(e));
	}

	/**
	 * Re-targets the event to the flame view component, translating its point into that
	 * component's coordinates.
	 */
	private MouseEvent convertEvent(MouseEvent e) {
		return SwingUtilities.convertMouseEvent(
				e.getComponent(), e,
				controller.getFlameView().getComponent());
	}
}
