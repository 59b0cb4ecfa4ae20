package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.telemetry.ColorPalette;

import java.awt.Color;

/**
 * Represents an array slot that can be recorded into (line) in the context of
 * a probe.
 */
public class ProbeLine implements Line {

    private TelemetryDescriptor probe;
    private int index;
    private Color color;

    /**
     * Constructor.
     *
     * @param probe probe descriptor belonging to the line
     * @param index data index
     */
    public ProbeLine(TelemetryDescriptor probe, int index) {
        this.probe = probe;
        this.index = index;
        // The color depends only on the index, so lines at the same index share a color across
        // probes.
        this.color = ColorPalette.getColor(index);
    }

    /** {@inheritDoc} */
    @Override
    public Color getColor() {
        return color;
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        // Label and key are both the probe name, so lines of one probe share a key and differ only
        // by index.
        return probe.getName();
    }

    /** {@inheritDoc} */
    @Override
    public String getKey() {
        return probe.getName();
    }

    /** {@inheritDoc} */
    @Override
    public Integer getIndex() {
        return index;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getLabel();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes keeps subclasses from ever being equal to a ProbeLine.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        ProbeLine probeLine = (ProbeLine) o;

        if (index != probeLine.index) {
            return false;
        }
        if (!probe.equals(probeLine.probe)) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, probe and index, so equal lines hash equally.
        int result = probe.hashCode();
        result = 31 * result + index;
        return result;
    }
}
