/*
 * Enumerates two probe categories, DATABASES and PROBES, each with a display name, key, settings
 * title, item label and description fixed in its constructor; toString returns the display name.
 */
package com.zendeno.config;

public enum ProbeCategory {
    DATABASES("Databases", "databases", "Database settings", "database", "Database probes for RDBMS, Big Data and NoSQL databases"),
    PROBES("JEE & Probes", "probes", "Probe settings", "built-in probe", "Built-in probes for JEE and JSE");

    private String displayName;
    private String key;
    private String settingsTitle;
    private String itemLabel;
    private String description;

    ProbeCategory(String displayName, String key, String settingsTitle, String itemLabel, String description) {
        this.displayName = displayName;
        this.key = key;
        this.settingsTitle = settingsTitle;
        this.itemLabel = itemLabel;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same key as getKey for both constants, so the two lookups never differ.
     */
    public String getSecondaryKey() {
        return key;
    }

    /**
     * True only for PROBES.
     */
    public boolean isProbes() {
        return this == PROBES;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getSettingsTitle() {
        return settingsTitle;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public String getDescription() {
        return description;
    }
}
