/*
 * Switches which child a CardLayout shows and, when keyboard focus was inside the panel, moves
 * focus onto the newly shown card.
 */
package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CardPanel extends JPanel {
	private CardLayout layout;

	public CardPanel() {
		layout = new CardLayout();
		setLayout(layout);
	}

	public void showCard(String cardId) {
		// Focus is only moved if it was within this panel and the visible card changed.
		boolean transitionFocus = GuiUtils.hasFocusWithin(this);
		// The old card is captured before show() because show() changes which child is visible.
		JComponent oldCard = getVisibleCard();

		layout.show(this, cardId);

		if (transitionFocus) {
			JComponent newCard = getVisibleCard();
			if (newCard != oldCard) {
				restoreFocus();
			}
		}
	}

	/**
	 * Prefers the component that a FocusableComponent card names; otherwise focus moves on to the
	 * next component after this panel.
	 */
	public void restoreFocus() {
		JComponent newCard = getVisibleCard();
		JComponent focusable = null;
		if (newCard instanceof FocusableComponent) {
			focusable = ((FocusableComponent) newCard).getFocusComponent();
		}
		if (focusable != null) {
			focusable.requestFocusInWindow();
		} else {
			transferFocus();
		}
	}

	/**
	 * Returns the first visible child, or null when none is visible.
	 */
	private JComponent getVisibleCard() {
		for (Component component : getComponents()) {
			if (component.isVisible()) {
				return (JComponent) component;
			}
		}
		return null;
	}
}
