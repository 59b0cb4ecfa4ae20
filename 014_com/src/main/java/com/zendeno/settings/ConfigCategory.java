/*
 * Fixed set of two settings categories. Each one carries display strings set at construction: a
 * plain label, which toString also returns, a lookup key, an HTML label that breaks into two
 * centered lines, a title, a singular type name and a one-line description.
 */
package com.zendeno.settings;

public enum ConfigCategory {
    DATABASES("Databases", "databases", "<html><center>Database<br>Settings", "Database settings", "database", "Database probes for RDBMS, Big Data and NoSQL databases"),
    PROBES("JEE & Probes", "probes", "<html><center>JEE &<br>Probes", "Probe settings", "built-in probe", "Built-in probes for JEE and JSE");

    public String getLabel() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns the key, so the id and the key of a category are always the same string.
     */
    public String getId() {
        return this.key;
    }

    /**
     * An identity comparison is enough because enum constants are singletons.
     */
    public boolean isProbes() {
        return this == PROBES;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getHtmlLabel() {
        return this.htmlLabel;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getDescription() {
        return this.description;
    }

    private ConfigCategory(final String label, final String key, final String htmlLabel, final String title, final String typeName, final String description) {
        this.label = label;
        this.key = key;
        this.htmlLabel = htmlLabel;
        this.title = title;
        this.typeName = typeName;
        this.description = description;
    }

    private String label;
    private String key;
    private String htmlLabel;
    private String title;
    private String typeName;
    private String description;
}
