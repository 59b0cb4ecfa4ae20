/*
 * Series type for one probe at a position: label and key come from the probe's name, color and
 * sort index from the position. Two keys are equal when their probes are equal and their positions
 * match, and hashCode mixes the same two values, so equal keys hash alike.
 */
package com.zendeno.core.statistics2;

import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.core.statistics.SeriesColors;

import java.awt.Color;

public class StatisticKey implements SeriesType {

    private ProbeStructure probe;
    private int index;
    private Color color;

    public StatisticKey(ProbeStructure probe, int index) {
        this.probe = probe;
        this.index = index;
        // Chosen once from the index, so keys with equal indexes share a color.
        color = SeriesColors.colorFor(index);
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getLabel() {
        return probe.getName();
    }

    @Override
    public String getKey() {
        return probe.getName();
    }

    @Override
    public Integer getSortIndex() {
        return index;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatisticKey that = (StatisticKey) o;

        if (index != that.index) {
            return false;
        }
        if (!probe.equals(that.probe)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = probe.hashCode();
        result = 31 * result + index;
        return result;
    }
}
