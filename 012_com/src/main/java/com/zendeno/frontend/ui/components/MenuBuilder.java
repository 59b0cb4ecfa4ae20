package com.zendeno.frontend.ui.components;

import javax.swing.JMenuItem;

/**
 * This class combines two menu providers.
 */
public class MenuBuilder implements MenuProvider {
    private MenuProvider first;
    private MenuProvider second;
    private JMenuItem[] items;

    /**
     * Creates a combined menu provider from two base
     * providers. If one is null, the returned items
     * are just from the other providers.
     *
     * @param first  The first menu items
     * @param second The second menu items
     */
    public MenuBuilder(MenuProvider first, MenuProvider second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Changing either provider drops the cache, so the next getItems() rebuilds even if neither
     * provider reports dirty. Setting the same instance again keeps the cache, because the check
     * is by identity.
     */
    public MenuProvider getFirst() {
        return first;
    }

    public void setFirst(MenuProvider first) {
        if(this.first != first) {
            items = null;
        }
        this.first = first;
    }

    public MenuProvider getSecond() {
        return second;
    }

    public void setSecond(MenuProvider second) {
        if(this.second != second) {
            items = null;
        }
        this.second = second;
    }

    /**
     * See {@link MenuProvider#isDirty isDirty} for details.
     *
     * @return true if at least one of the underlying providers was dirty
     */
    public boolean isDirty() {
        // Only the children's flags count. A null child is treated as clean.
        return (first != null && first.isDirty()) || (second != null && second.isDirty());
    }

    /**
     * Combines the result of the child providers. If both return
     * items, the first item of the second provider gets the
     * "spacer" property.
     *
     * @return The combined array
     */
    public JMenuItem[] getItems() {
        // Reuses the items when they exist and no child reports a change. setFirst and setSecond
        // clear them to force a rebuild.
        if(!isDirty() && items != null) {
            return items;
        }
        if(first == null && second == null) {
            items = new JMenuItem[0];
        }
        else if(first == null) {
            items = second.getItems();
        }
        else if(second == null) {
            items = first.getItems();
        }
        else {
            JMenuItem[] firstItems = first.getItems();
            JMenuItem[] secondItems = second.getItems();
            // The separator flag is set only when both sides are non-empty, so no separator
            // appears at the start or end. The flag is set on the second provider's item object
            // itself.
            if(firstItems.length > 0 && secondItems.length > 0) {
                secondItems[0].putClientProperty("spacer", Boolean.TRUE);
            }
            // The result is the first provider's items followed by the second's. For example, 4
            // and 1 items give a 5-element array.
            items = new JMenuItem[firstItems.length + secondItems.length];
            System.arraycopy(firstItems, 0, items, 0, firstItems.length);
            System.arraycopy(secondItems, 0, items, firstItems.length, secondItems.length);
        }
        return items;
    }

}
