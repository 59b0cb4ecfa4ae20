/*
 * Contract for one entry in the view tree: its label, icons, the Swing component to show, its
 * child items, and hooks called on selection, deselection, focus and refresh. The defaults leave
 * optional behaviour inert, and resolveDelegate returns the item itself unless a wrapper overrides
 * it.
 */
package com.welneria.framework.gui.view;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.welneria.framework.gui.undo.UndoRedoActions;

public interface Item {
	String VIEW_TYPE = "view";
	
	String getLabel();
	Icon getIcon(boolean large);
	JComponent getComponent();
	
	boolean isAutoExpand();
	
	default void expanded() {
		/* nop */
	}
	
	default Class<?> getItemClass() {
		return getClass();
	}
	
	void onSelected();
	
	void onDeselected();
	
	/**
	 * Sent when the selected item is asked to take the focus, after it has been selected.
	 */
	default void onFocus() {
		/* nop */
	}
	
	void refresh();
	
	boolean isHiddenNode();
	
	Collection<? extends Item> getChildren();
	
	default RemovalSelectionStrategy getRemovalSelectionStrategy() {
		return RemovalSelectionStrategy.PARENT;
	}
	
	/**
	 * ItemNode reads this only for a node whose parent holds a PlaceholderItem. When the answer is
	 * true and the node has exactly one child, that node is drawn as a leaf standing in for the
	 * child.
	 */
	default boolean isMergeSingleTopLevelChildNode() {
		return true;
	}
	
    default UndoRedoActions getNavigationHistory(MouseEvent event) {
    	return null;
    }
    
    default Icon getPrefixIcon() {
    	return null;
    }
	
	default Item resolveDelegate() {
		return this;
	}

}
