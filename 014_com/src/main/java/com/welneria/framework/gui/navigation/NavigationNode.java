package com.welneria.framework.gui.navigation;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * An entry of a {@link NavigationList}: a button in the list that shows the entry's component
 * when it is selected.
 */
public interface NavigationNode {
    String getDisplayName();

    Icon getIcon(boolean selected);

    /**
     * The component shown in the list's content panel while this entry is selected.
     */
    JComponent getComponent();

    /**
     * Entries that are separators get a separator line instead of a button.
     */
    boolean isSeparator();

    /**
     * Called by the list with the button it created for this entry.
     */
    void setToggle(JToggleButton toggle);

    /**
     * Called when the entry becomes the selected one.
     */
    void activate();

    /**
     * Called when another entry is selected instead of this one.
     */
    void deactivate();
}
