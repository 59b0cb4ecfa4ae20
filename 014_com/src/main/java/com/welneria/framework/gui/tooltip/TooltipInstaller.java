/*
 * Attaches hover balloons to Swing components: when the mouse enters a component, a BalloonTooltip
 * is built from its factory, and it is hidden again when the mouse leaves. A static map holds one
 * HoverTooltip per component. Each handler keeps only a weak reference back to its component, so
 * entries can vanish once the component is otherwise unreachable. The static show, hide and
 * refresh methods look up that handler and do nothing for components without one. A null factory
 * or null text removes the listener and closes any open balloon.
 */
package com.welneria.framework.gui.tooltip;

import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.swing.JComponent;

public class TooltipInstaller {
	/**
	 * With weak keys, a value must not strongly reference its own key or the entry never clears,
	 * which is why HoverTooltip holds only a WeakReference.
	 */
	private static WeakHashMap<JComponent, HoverTooltip> tooltipHandlers = new WeakHashMap<>();

	public static void setTooltip(JComponent component, String htmlTextTip) {
		ToolTipFactory tipFactory = null;
		if (htmlTextTip != null)
		{
			// The label is built again from the captured text each time a balloon opens.
			tipFactory = () -> StyledLabelBuilder.createStyledLabel(htmlTextTip);			
		}
		setTooltipFactory(component, tipFactory);
	}

	public static void setTooltipFactory(JComponent component, ToolTipFactory factory) {
		if (factory == null) {
			removeTooltip(component);
		} else {
			// Reusing the existing handler avoids adding a second mouse listener; setFactory
			// rebuilds any open balloon with the new content.
			HoverTooltip handler = tooltipHandlers.get(component);
			if (handler != null) {
				handler.setFactory(factory);
			} else {
				handler = new HoverTooltip(factory, component);
				component.addMouseListener(handler);
				tooltipHandlers.put(component, handler);
			}
		}
	}

	public static void showTooltip(JComponent component) {
		HoverTooltip handler = tooltipHandlers.get(component);
		if (handler != null) {
			handler.showBalloon();
		}
	}

	public static void hideTooltip(JComponent component) {
		HoverTooltip handler = tooltipHandlers.get(component);
		if (handler != null) {
			handler.hideBalloon();
		}
	}

	public static void refreshTooltip(JComponent component) {
		HoverTooltip handler = tooltipHandlers.get(component);
		if (handler != null) {
			handler.refresh();
		}
	}

	public static void removeTooltip(JComponent component) {
		HoverTooltip handler = tooltipHandlers.remove(component);
		if (handler != null) {
			component.removeMouseListener(handler);
			handler.hideBalloon();
		}
	}

	private TooltipInstaller() {
	}

	/**
	 * balloon holds the currently open balloon. It is null when none has been opened, when the
	 * factory returned null, or after hideBalloon.
	 */
	private static class HoverTooltip extends MouseAdapter {
		private ToolTipFactory factory;
		private BalloonTooltip balloon;
		private WeakReference<JComponent> componentRef;

		public HoverTooltip(ToolTipFactory factory, JComponent component) {
			this.factory = factory;
			this.componentRef = new WeakReference<>(component);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			showBalloon();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			hideBalloon();
		}

		private void showBalloon() {
			// Does nothing while a balloon is already open, so repeated enter events don't stack
			// balloons.
			if (balloon == null) {
				JComponent balloonContent = factory.createToolTip();
				if (balloonContent != null) {
					balloon = new BalloonTooltip(balloonContent);
					// If the weak reference has cleared, showAt receives null and nothing is
					// displayed.
					balloon.showAtComponent(componentRef.get());
					balloon.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							JComponent component = componentRef.get();
							if (component != null) {
								// Clicks on the balloon are re-sent to the component, so it reacts
								// as if it had been clicked directly.
								component.dispatchEvent(e);
							}
						}
					});
				}
			}
		}

		private void hideBalloon() {
			if (balloon != null) {
				balloon.hide();
				// Clearing the field lets the next showBalloon build fresh content.
				balloon = null;
			}
		}

		public void setFactory(ToolTipFactory factory) {
			this.factory = factory;
			refresh();
		}

		public void refresh() {
			// Only an open balloon is rebuilt; a closed one picks up the change on the next hover.
			if (balloon != null) {
				hideBalloon();
				showBalloon();
			}
		}
	}
}
