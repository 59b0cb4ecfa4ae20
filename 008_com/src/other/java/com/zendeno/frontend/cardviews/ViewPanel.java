/*
 * Serves as the base for cards: holds the owning view, sets the background and border, and
 * refreshes the owner's data whenever the card is shown. The refresh, menu and button hooks are
 * meant to be overridden, and CardPanel treats a null from getMenuItems or getButtons as no items
 * of the card's own.
 */
package com.zendeno.frontend.cardviews;

import com.zendeno.frontend.view.common.BaseView;
import com.zendeno.frontend.window.BaseWindow;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class ViewPanel<F extends BaseWindow> extends JPanel
{
	private BaseView<F> owner;


	protected ViewPanel(BaseView<F> owner)
	{
		this.owner = owner;

		// Both checks run inside the constructor, before any subclass fields are set, so overrides
		// must return values that don't depend on subclass state.
		if (isWhiteBackground())
			setBackground(Color.WHITE);

		if (hasSeparatorBorder())
			setBorder(BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground")));

		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				// componentShown fires when this panel's own visibility flag turns on, even if an
				// ancestor is hidden, so isShowing makes sure it is really on screen before
				// refreshing.
				if (isShowing())
					onShown();
			}
		});
	}


	protected void onShown()
	{
		refresh();
	}


	public BaseView<F> getOwner()
	{
		return owner;
	}


	public void refresh()
	{
		// Refreshes the owner's data, not just this panel.
		owner.refreshData();
	}


	protected boolean isWhiteBackground()
	{
		return true;
	}


	protected boolean hasSeparatorBorder()
	{
		return false;
	}

	public JMenuItem[] getMenuItems()
	{
		return null;
	}

	public AbstractButton[] getButtons()
	{
		return null;
	}
}
