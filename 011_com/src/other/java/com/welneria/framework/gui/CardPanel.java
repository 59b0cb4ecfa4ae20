/*
 * A panel that shows one child at a time through a CardLayout. When it switches cards, it moves
 * keyboard focus onto the newly shown card, but only if focus was inside the panel before.
 */
package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CardPanel extends JPanel {
    private CardLayout layout = new CardLayout();

    public CardPanel() {
        setLayout(layout);
    }

    public void showCard(String card) {
        boolean focused = ModalSupport.isFocusInside((Component) this);
        JComponent oldCard = getVisibleCard();
        layout.show(this, card);
        // Focus moves only when the shown card actually changed.
        if (focused && getVisibleCard() != oldCard) {
            focusVisibleCard();
        }
        setOpaque(false);
    }

    public void focusVisibleCard() {
        JComponent card = getVisibleCard();
        JComponent focus = null;
        if (card instanceof InitialFocusProvider) {
            focus = ((InitialFocusProvider) card).getInitialFocusComponent();
        }
        if (focus != null) {
            focus.requestFocusInWindow();
        } else {
            // With no initial-focus component, focus passes to the next component after the panel.
            transferFocus();
        }
    }

    private JComponent getVisibleCard() {
        // Returns the first visible child, or null when the panel is empty.
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                return (JComponent) c;
            }
        }
        return null;
    }
}
