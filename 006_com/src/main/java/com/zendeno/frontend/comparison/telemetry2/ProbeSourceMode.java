package com.zendeno.frontend.comparison.telemetry2;

/**
 * The source of the probes offered for this comparison: one of the built-in probe types, or a custom probe
 * found in the analyzed snapshots.
 */
enum ProbeSourceMode {
    BUILT_IN("Built-in probes"),
    CUSTOM("Custom probes");

    /**
     * Display text returned by toString() in place of the constant name.
     */
    private String name;

    ProbeSourceMode(String n) {
        name = n;
    }

    @Override
    public String toString() {
        return name;
    }
}
