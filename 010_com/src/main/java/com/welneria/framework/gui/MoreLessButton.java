/*
 * Link button that shows or hides a content component and switches between the "more" and "less"
 * texts and arrow icons. Its width is fixed to the wider of the two labels, so toggling does not
 * shift the layout. The width is measured again after each look-and-feel change through
 * ComponentConfigurer. Toggling also notifies an optional listener and asks any enclosing
 * BaseDialog to relocate.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Button that toggles the visibility of a component.
 */
public class MoreLessButton extends HyperlinkButton
{
	public static final String MORE_BUTTON_NAME = "moreButton";
	
	private static final Icon moreIcon = ArrowScrollPane.arrowDown;
	private static final Icon lessIcon = ArrowScrollPane.arrowUp;

	private boolean expanded = false;
	private JComponent content;
	private ActionListener listener;
	private int fixedWidth;
	
	public MoreLessButton(JComponent iJComponent)
	{
		this(iJComponent, null);
	}

	public MoreLessButton(JComponent iJComponent, ActionListener iListener)
	{
		content = iJComponent;
		listener = iListener;
		
		setName(MORE_BUTTON_NAME);
		setHorizontalTextPosition(SwingConstants.LEADING);
		
		setAction(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				toggle();
			}
		});
		
		updateState();
		
		// Runs refreshLayout at once, then again after every look-and-feel change.
		ComponentConfigurer.addListenerAndNotify(this, MoreLessButton::refreshLayout);
		
		updateFixedWidth();
	}
	
	private void refreshLayout()
	{
		updateFixedWidth();
		invalidate();
	}
	
	/**
	 * fixedWidth is reset to 0 first, so getPreferredSize reports each text's natural width. For
	 * example, "less" at 60 and "more" at 72 give a fixed width of 72.
	 */
	private void updateFixedWidth()
	{
		fixedWidth = 0;
		
		setText(getLessText());
		
		int minWidth = getPreferredSize().width;
		
		setText(getMoreText());
		
		fixedWidth = Math.max(getPreferredSize().width, minWidth);
		
		setText(expanded ? getLessText() : getMoreText());
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();

		// Zero means not yet measured, so the natural width is used.
		if (fixedWidth > 0)
		{
			size.width = fixedWidth;
		}
		
		return size;
	}

	@Override
	public Dimension getMinimumSize()
	{
		// Keeps layouts from shrinking the button below its fixed width.
		return getPreferredSize();
	}

	/**
	 * The state and visibility change first, so the listener and the dialog relocation both see
	 * the new layout. The listener gets an event with id 0 and a null command.
	 */
	public void toggle()
	{
		expanded = !expanded;
		
		updateState();
		
		if (listener != null)
		{
			listener.actionPerformed(new ActionEvent(this, 0, null));
		}
		
		BaseDialog aDialog = (BaseDialog)SwingUtilities.getAncestorOfClass(BaseDialog.class, this);
		
		if (aDialog != null)
		{
			aDialog.relocate();
		}
	}

	/**
	 * Toggles only when the value changes, so setting the current state fires no listener.
	 */
	public void setExpanded(boolean expanded)
	{
		if (this.expanded != expanded)
		{
			toggle();
		}
	}
	
	private void updateState()
	{
		content.setVisible(expanded);
		
		setText(expanded ? getLessText() : getMoreText());
		setIcon(expanded ? lessIcon : moreIcon);
	}
	
	protected String getMoreText()
	{
		return Messages.getString("more.link.label");
	}
	
	protected String getLessText()
	{
		return Messages.getString("less.link.label");
	}
}
