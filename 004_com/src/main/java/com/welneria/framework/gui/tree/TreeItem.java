package com.welneria.framework.gui.tree;

import javax.swing.Icon;

/**
 * Data backing interface for items in an ItemTree
 */
public interface TreeItem {

    /**
     * Returns whether the item has been checked or not
     */
    boolean isChecked();
    
    /**
     * Sets the value for the item
     * 
     * @param includeChildren true if all children under this node must
     *      also be adjusted to the new value
     */
    void setChecked(boolean b, boolean includeChildren);

    /**
     * Returns the icon shown when the node is expanded
     */
    Icon getNormalIcon();

    /**
     * Returns the icon shown when the node is collapsed
     */
    Icon getOpenIcon();

    /**
     * Returns the icon shown when the node is a leaf
     */
    Icon getClosedIcon();

    /**
     * Returns the text to show for the item
     */
    String getText();
    
    /**
     * Returns whether the item should be bolded or not.
     */
    boolean isBold();

    /**
     * Returns whether the item is enabled or not, to allow items to be disabled
     * in the same list as enabled ones
     */
    boolean isEnabled();

    /**
     * Returns whether this item can be checked or not.
     */
    boolean isCheckable();

    /**
     * Returns the display object to use, normally the item's {@code getText()},
     * but this provides for alternate display items (like complex objects to
     * display HTML text, etc)
     * <p>
     * Defaults to the result of getText()
     */
    default Object getDisplayValue() {
        // The default display value is the text. The renderer also handles
        // StyledLabelUtil.StyledText and StyledValue objects returned here, applying their styles
        // to the label.
        return getText();
    }
}
