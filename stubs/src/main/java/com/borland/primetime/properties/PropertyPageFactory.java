// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

import javax.swing.Icon;

/**
 * Creates a settings page under a title in the IDE's settings dialog.
 */
public abstract class PropertyPageFactory {
    private final String title;
    private final String description;
    private final Icon icon;

    public PropertyPageFactory(String title, String description, Icon icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public abstract PropertyPage createPropertyPage();
}
