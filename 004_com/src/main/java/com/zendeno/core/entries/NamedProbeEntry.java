package com.zendeno.core.entries;

/**
 * A probe entry stored under a key of its probe configuration, such as "fileFilter".
 */
public class NamedProbeEntry extends ProbeEntry {

    private final String name;

    public NamedProbeEntry(String name, String value) {
        super(value);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public NamedProbeEntry copy() {
        return new NamedProbeEntry(name, getValue());
    }
}
