package com.welneria.framework.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A card layout panel that moves the focus to the newly shown card.
 */
public class CardPanel extends JPanel{
	private CardLayout cards;
	
	public CardPanel() {
		cards=new CardLayout();
		setLayout(cards);
	}

	public void showCard(String name){
		// Focus is read before the switch, since hiding the old card can drop it.
		boolean hasFocus=SwingUtils.hasFocusWithin(this);
		JComponent card=visibleCard();
		cards.show(this,name);
		//May need to reset the focus when the active card changes, so we focus the new panel
		if(hasFocus&&visibleCard()!=card)
			focusCurrent();
		// The panel is made transparent on each switch.
		setOpaque(false);
	}

	public void focusCurrent(){
		Component c=visibleCard();
		JComponent toFocus=null;
		//If the given component has an explicitly specified focusable,
		//give it priority
		if(c instanceof ComponentProvider)
			toFocus=((ComponentProvider)c).getComponent();

		if(toFocus!=null)
			toFocus.requestFocusInWindow();
		else
			transferFocus();
	}

	/**
	 * With CardLayout only the current card is visible; null when the panel holds no card.
	 */
	private JComponent visibleCard() {
		for(Component c:getComponents())
			if(c.isVisible())
				return (JComponent)c;
		return null;
	}

}
