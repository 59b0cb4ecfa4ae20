/*
 * Button that shows a popup menu just below itself when pressed. The popup is either given to a
 * constructor or built on first use by createPopupMenu. Once it exists, it is registered with
 * ComponentConfigurer so look-and-feel changes reach it. A custom model keeps the button pressed
 * while the popup is visible and restores the last rollover state when it closes. A static flag,
 * shared by all instances, right-aligns only the next popup shown.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Button with simple popup menu.
 */
public class PopupMenuButton extends JButton
{
	/**
	 * Set by alignNextPopupRight and cleared as soon as one popup has been positioned with it.
	 */
	private static boolean alignRight;
	
	/**
	 * Call before popup is shown to align to the right, then pop off after.
	 */
	public synchronized static void alignNextPopupRight()
	{
		alignRight = true;
	}
	
	public static final Icon scrollDownIcon = Icons.loadIconOfSize("scroll_down.svg", 12).toIcon();

	private ContextMenu popup;
	/**
	 * Makes createPopupMenu run at most once, even when it returns null.
	 */
	private boolean popupCreated = false;
	
	public PopupMenuButton(String iText, ContextMenu iPopup)
	{
		super(iText);
		
		popup = iPopup;
		
		// This runs inside the superclass constructor chain, so an override of isSetupEnabled runs
		// before the subclass's own fields are initialised.
		if (isSetupEnabled())
		{
			setupButton();
		}
	}
	
	public PopupMenuButton(String iText, ActionIcon icon, ContextMenu popup)
	{
		this(iText, icon.getIcon(), popup);
	}
	
	public PopupMenuButton(String iText, Icon icon, ContextMenu iPopup)
	{
		super(iText, icon);
		
		popup = iPopup;
		
		if (isSetupEnabled())
		{
			setupButton();
		}
	}

	public PopupMenuButton(Icon icon, ContextMenu aPopup)
	{
		super(icon);
		
		popup = aPopup;
		
		if (isSetupEnabled())
		{
			setupButton();
		}
	}
	
	/**
	 * Whether to set up the popup model and look-n-feel.
	 */
	protected boolean isSetupEnabled()
	{
		return true;
	}
	
	@Override
	public void setEnabled(boolean iEnabled)
	{
		super.setEnabled(iEnabled);
		
		// The popup may be null until it is created lazily.
		if (popup != null)
		{
			popup.setEnabled(iEnabled);
		}
	}
	
	/**
	 * Returns the pop-up menu available on demand, if present.
	 */
	public JPopupMenu getPopupMenu()
	{
		// May build the popup on this first call.
		return ensurePopupMenu();
	}
	
	protected void setupButton()
	{
		setModel(new PopupButtonModel());
		
		// True when the text is null or empty; only then is the toolbar button sizing applied.
		boolean textOnly = getText() == null || getText().isEmpty();
		
		if (textOnly)
		{
			ToolbarAction.applyButtonSize(false, this);
		}
		
		// Needs both the ellipsis icon and a null text; an empty string does not match.
		if (getIcon() == Icons.ellipsisIcon && getText() == null)
		{
			IconOnlyStyler.apply(this);
		}
		
		// Popup can be null if created dynamically.
		if (popup != null)
		{
			ComponentConfigurer.registerComponent(popup);
		}
	}
	
	/**
	 * Constructs the pop-up on demand, if present.
	 */
	private JPopupMenu ensurePopupMenu()
	{
		// With a null popup, the first call invokes createPopupMenu. Later calls return its
		// result, or null, without calling it again.
		if (popup == null && !popupCreated)
		{
			popup = createPopupMenu();
			
			if (popup != null)
			{
				ComponentConfigurer.registerComponent(popup);
			}
			
			popupCreated = true;
		}
		
		return popup;
	}
	
	/**
	 * Constructs the menu lazily, when needed.
	 */
	protected ContextMenu createPopupMenu()
	{
		return null;
	}
	
	/**
	 * Called when the popup is about to become visible.
	 */
	protected void onPopupShown()
	{
		// Intentionally blank.
	}
	
	private class PopupButtonModel extends DefaultButtonModel
	{
		private boolean closing = false;
		private boolean savedRollover = false;
		/**
		 * The popup listener is attached once per model, on the first press that finds a popup.
		 */
		private boolean listenerAdded = false;
		
		@Override
		public void setPressed(boolean b)
		{
			if (b)
			{
				super.setPressed(true);
				
				// These bounds are in the parent's coordinates, which is why the popup is shown
				// relative to the parent.
				Rectangle bounds = getBounds();
				JPopupMenu menu = ensurePopupMenu();
				
				if (menu != null)
				{
					if (!listenerAdded)
					{
						menu.addPopupMenuListener(new PopupMenuListener()
						{
							@Override
							public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
							{
								// While closing is true, the guarded setPressed and setRollover
								// calls below are allowed through.
								closing = true;
								if (isPressed()) setPressed(false);
								if (isRollover()) setRollover(savedRollover);
								closing = false;
							}
							
							@Override
							public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
							{
								onPopupShown();
							}
							
							@Override
							public void popupMenuCanceled(PopupMenuEvent evt)
							{
								// Intentionally blank.
							}
						});
						
						listenerAdded = true;
					}
					
					int x;
					
					// Right-aligns the popup's edge with the button's edge. With bounds x 100,
					// width 30 and a popup 120 wide, x becomes 10.
					if (alignRight)
					{
						final Dimension size = menu.getPreferredSize();
						x = bounds.x + bounds.width - size.width;
						alignRight = false;
					}
					else
					{
						x = bounds.x;
					}
					
					menu.show(PopupMenuButton.this.getParent(), x, bounds.y + bounds.height);
				}
			}
			else
			{
				// A release while the popup is visible is ignored, so the button stays pressed
				// until the popup closes.
				if (closing || ensurePopupMenu() == null || !ensurePopupMenu().isVisible())
				{
					super.setPressed(false);
				}
			}
		}

		@Override
		public void setRollover(boolean b)
		{
			// The latest value is always kept, so closing the popup can restore it.
			savedRollover = b;
			
			// Turning rollover off is ignored while the popup is visible; turning it on always
			// applies.
			if (closing || b || (ensurePopupMenu() == null  || !ensurePopupMenu().isVisible()))
			{
				super.setRollover(b);
			}
		}
	}
}
