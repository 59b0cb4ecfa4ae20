/*
 * Shows one named card at a time with CardLayout and keeps keyboard focus inside the panel when
 * switching. Focus moves to the new card only if it was inside the panel before and the visible
 * card actually changed. An unknown name leaves both the card and the focus as they were.
 */
package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class CardPanel extends JPanel {
   private CardLayout cardLayout = new CardLayout();

   public CardPanel() {
      this.setLayout(this.cardLayout);
   }

   public void showCard(String cardName) {
      boolean containsFocus = SwingLafUtils.hasFocusWithin((Component)this);
      JComponent visibleCard = this.getVisibleCard();
      this.cardLayout.show(this, cardName);
      if (containsFocus && this.getVisibleCard() != visibleCard) {
         this.focusActiveCard();
      }

   }

   public void focusActiveCard() {
      JComponent activeCard = this.getVisibleCard();
      JComponent controlToFocus = null;
      // A card that is a ComponentProvider names the control to focus. Otherwise focus moves from
      // the panel itself to the next component.
      if (activeCard instanceof ComponentProvider) {
         controlToFocus = ((ComponentProvider)activeCard).getComponent();
      }

      if (controlToFocus != null) {
         controlToFocus.requestFocusInWindow();
      } else {
         this.transferFocus();
      }

   }

   /**
    * Returns the first visible child, which under CardLayout is the card being shown, or null for
    * an empty panel. Every child must be a JComponent.
    */
   private JComponent getVisibleCard() {
      for(Component component : this.getComponents()) {
         if (component.isVisible()) {
            return (JComponent)component;
         }
      }

      return null;
   }
}
