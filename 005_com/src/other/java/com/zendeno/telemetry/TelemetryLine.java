/*
 * Base for lines inside a chart telemetry, giving them an empty defaultName and routing copyLine,
 * copyItem and clone to one field-by-field clone typed as a line.
 */
package com.zendeno.telemetry;

/**
 * A line that is part of a {@link ChartTelemetry}.
 */
public abstract class TelemetryLine extends TelemetryItem {
    
    public TelemetryLine() {}

    public TelemetryLine(String name) {
        super(name);
    }

    @Override
    protected String defaultName() {
        return "";
    }

    public TelemetryLine copyLine() {
        return (TelemetryLine) super.copyItem();
    }

    @Override
    public TelemetryItem copyItem() {
        return copyLine();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyLine();
    }
    
}
