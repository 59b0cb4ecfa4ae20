package com.welneria.framework.gui.viewselector;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.welneria.framework.gui.undo.NavigationHistory;

/**
 * An item that appears as an item in a {@link ViewSelector}.
 */
public interface ViewItem
{
	/**
	 * Tag string shared by implementations; it is not read anywhere in this class.
	 */
	String VIEW_TAG = "view";

	/**
	 * Returns the title to appear in the selector.
	 * 
	 * @return The title
	 */
	String getTitle();

	/**
	 * Returns the icon that appears prefixing the node in the selector.
	 * 
	 * @return The icon, or null if there is none
	 */
	default Icon getPrefixIcon()
	{
		return null;
	}

	/**
	 * Returns the icon that appears next to the node in the selector.
	 * 
	 * @param color Whether the icon should use color settings
	 * @return The icon, or null if there is none
	 */
	Icon getIcon(boolean color);

	/**
	 * Returns the component that should be shown as a result of selecting this item.
	 * 
	 * @return The component
	 */
	JComponent getComponent();

	/**
	 * Called when this item is selected, after the component has been added
	 * to the selector's card panel.
	 */
	void onShow();

	/**
	 * Returns whether this item can be selected.
	 * 
	 * @return Whether the item can be selected.
	 */
	boolean isSelectable();

	/**
	 * Called when the item is hidden in favor of another one,
	 * before the component of the new item is shown.
	 */
	void onHide();

	/**
	 * Disposes this item.
	 */
	void disposeItem();

	/**
	 * Returns the items that are children of this one, or null
	 * if there are none.
	 * 
	 * @return The children
	 */
	Collection<? extends ViewItem> getChildItems();

	/**
	 * Lookups by class compare against this value, so delegates may override it to report the
	 * class of the value they wrap.
	 */
	default Class<?> getItemClass()
	{
		return getClass();
	}

	/**
	 * Performs the item's action. Called when the item is activated
	 * in the selector.
	 */
	void activate();

	/**
	 * Called when the tree node containing this item is expanded.
	 */
	default void expanded() {}
	
	/**
	 * Returns which node should be selected when the node of this
	 * item is removed while it is selected.
	 * 
	 * @return The removal selection strategy
	 */
	default RemovalSelectionStrategy getRemovalSelectionStrategy()
	{
		return RemovalSelectionStrategy.PARENT;
	}

	/**
	 * Returns whether this item can be merged with a single top-level
	 * node if it is the only one.
	 * 
	 * @return Whether to merge the item
	 */
	default boolean isMergeSingleTopLevelChildNode()
	{
		return true;
	}

	/**
	 * Returns the navigation history to use for the given event,
	 * or null if not applicable.
	 * 
	 * @param event The event of interest
	 * @return The history, or null if not applicable
	 */
	default NavigationHistory getNavigationHistory(MouseEvent event)
	{
		return null;
	}

	/**
	 * Returns the resolved item. In most cases, it is this item, although it may be
	 * an instance of {@link ViewDelegate} in which case {@link ViewDelegate#getValue()}
	 * is returned.
	 * 
	 * @return The view item
	 */
	default ViewItem resolveDelegate()
	{
		return this;
	}
}
