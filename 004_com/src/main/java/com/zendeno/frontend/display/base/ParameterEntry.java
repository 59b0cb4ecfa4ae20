package com.zendeno.frontend.display.base;

import javax.swing.Icon;

/**
 * One named parameter of a view, shown in its tool tip and in the summary table of an HTML export.
 * The key names the parameter on the command line.
 */
public class ParameterEntry {
    private final String name;
    private final String key;
    private final String value;
    private final Icon icon;

    public ParameterEntry(String name, String key, String value) {
        this(name, key, value, null);
    }

    public ParameterEntry(String name, String key, String value, Icon icon) {
        this.name = name;
        this.key = key;
        this.value = value;
        this.icon = icon;
    }

    /**
     * Values are written as HTML as they are (line breaks as {@code <br>}); this returns the entry
     * itself for chaining.
     */
    public ParameterEntry markAsHtml() {
        return this;
    }

    /**
     * Returns this entry, ready to be added to a parameter list.
     */
    public ParameterEntry build() {
        return this;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * An entry without a value is not shown.
     */
    public boolean isHidden() {
        return value == null;
    }
}
