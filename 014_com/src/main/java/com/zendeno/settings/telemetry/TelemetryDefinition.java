/*
 * Base for the lines of a telemetry chart: the default name is empty, and copyLine copies through
 * the inherited clone, rethrowing CloneNotSupportedException unchecked. clone delegates to
 * copyLine, so overriding copyLine changes both paths.
 */
package com.zendeno.settings.telemetry;

public abstract class TelemetryDefinition extends ChartItem implements Cloneable {
    public TelemetryDefinition() {
    }

    public TelemetryDefinition(String name) {
        super(name);
    }

    @Override
    public abstract String getLabel();

    @Override
    protected String defaultName() {
        return "";
    }

    public TelemetryDefinition copyLine() {
        try {
            return (TelemetryDefinition) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyLine();
    }
}
