/*
 * A named, described choice with an optional icon. Items start unselected, and select sets the
 * flag and returns the item so it can be built and selected in one expression; no shown method
 * clears the flag.
 */
package com.zendeno.frontend.export;

import javax.swing.Icon;

public class SelectableItem {

    private String name;
    private String description;
    private Icon icon;
    private boolean selected;

    public SelectableItem(String name, String description) {
        this(name, description, null);
    }

    public SelectableItem(String name, String description, Icon icon) {
        this.name = name;
        this.description = description;
        this.icon = icon;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public SelectableItem select() {
        selected = true;
        return this;
    }
    
}
