/*
 * Supplies a ComponentSwitcher holding two buttons built with the same text or icon and the same
 * FlatLaf styling. selectComponent yields the primary button and selectComponentWithFlag the
 * secondary one. Only the primary button carries the action listener, while size and look-and-feel
 * updates go to both so they stay identical. The static factories produce MarginButtons with
 * narrow margins and no focus painting, optionally with a tooltip and a keyboard shortcut.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A component switcher holding two identically styled buttons.
 * Only the primary button receives the action listener.
 */
public class PairedButton extends ComponentSwitcher{
	/**
	 * 1 pixel above and below, 5 pixels left and right.
	 */
	private static final Insets MARGIN=new Insets(1,5,1,5);

	public static MarginButton createShortcutButton(String text,JComponent parent,KeyStroke ks,String tooltipPrefix,ActionListener action){
		MarginButton b=createStyledButton(text);
		b.addActionListener(action);
		b.setToolTipText(tooltipPrefix+KeyBindings.toDisplayString(ks));
		// fireActionPerformed is reachable here only because MarginButton widens it to public. The
		// shortcut is registered with the WHEN_FOCUSED condition.
		KeyBindings.bindShortcut(JComponent.WHEN_FOCUSED,
				b,parent,b::fireActionPerformed,ks.getKeyCode(),ks.getModifiers());

		return b;
	}

	public static MarginButton createStyledButton(String title){
		return styleButton(new MarginButton(title));
	}

	public static MarginButton createStyledButton(Icon ic){
		return styleButton(new MarginButton(ic));
	}

	public static MarginButton styleButton(MarginButton button){
		button.setMargin(MARGIN);
		button.setFocusPainted(false);

		return button;
	}

	public static class MarginButton extends FlatButton{
		public MarginButton(String title){
			setText(title);
		}

		public MarginButton(Icon ic){
			setIcon(ic);
		}

		//Replace border with forced non-cell-editor
		@Override
		public void updateUI(){
			// The border is swapped after super.updateUI, so every look-and-feel change reinstalls
			// it. While getBorderInsets runs, isCellEditor reports false, so the insets are those
			// of a plain button. The finally clears the flag even if the query throws, leaving
			// other calls to the inherited check.
			super.updateUI();

			setBorder(new FlatBorder(){
				boolean inBorderQuery;
				@Override
				public Insets getBorderInsets(Component c,Insets insets){
					inBorderQuery=true;
					try{
						return super.getBorderInsets(c,insets);
					}finally{
						inBorderQuery=false;
					}
				}

				@Override
				protected boolean isCellEditor(Component c){
					return !inBorderQuery&&super.isCellEditor(c);
				}
			});
		}

		@Override
		public void fireActionPerformed(ActionEvent e){
			super.fireActionPerformed(e);
		}
	}

	private JButton secondaryButton;
	private JButton primaryButton;

	public PairedButton(String text,ActionListener listener){
		secondaryButton=createStyledButton(text);
		primaryButton=createStyledButton(text);

		bindListener(listener);
	}

	public PairedButton(Icon ic,ActionListener listener){
		secondaryButton=createStyledButton(ic);
		primaryButton=createStyledButton(ic);

		bindListener(listener);
	}

	private void bindListener(ActionListener listener){
		// With no listener, a subclass that implements ActionListener is attached itself;
		// otherwise nothing is attached.
		if(listener==null&&this instanceof ActionListener)
			primaryButton.addActionListener((ActionListener)this);
		else if(listener!=null)
			primaryButton.addActionListener(listener);
	}

	public JButton getPrimaryButton(){
		return primaryButton;
	}

	public void setButtonSize(Dimension d){
		secondaryButton.setPreferredSize(d);
		primaryButton.setPreferredSize(d);
	}

	@Override
	public void updateUi(){
		secondaryButton.updateUI();
		primaryButton.updateUI();
	}

	@Override
	protected Component selectComponent(Object value,boolean triggerInvalidation){
		return primaryButton;
	}

	@Override
	protected Component selectComponentWithFlag(Object value,boolean triggerInvalidation,boolean remBypassFlag){
		return secondaryButton;
	}
}
