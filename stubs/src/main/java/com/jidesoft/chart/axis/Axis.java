// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.axis), written only with the members this project calls.
package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;
import java.awt.Color;

/** An axis of a chart: its range, its label and its color. */
public class Axis {
    private Range<?> range = new NumericRange(0, 1);
    private final Label label = new Label();
    private Color axisColor = Color.DARK_GRAY;

    /** The title of an axis. */
    public static class Label {
        private String text = "";
        private Color color;

        public String getLabel() {
            return text;
        }

        public void setLabel(String text) {
            this.text = text == null ? "" : text;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }

    public Axis() {
    }

    public Axis(String label) {
        setLabel(label);
    }

    public Range<?> getRange() {
        return range;
    }

    public void setRange(Range<?> range) {
        this.range = range;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(String text) {
        label.setLabel(text);
    }

    public Color getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(Color axisColor) {
        this.axisColor = axisColor;
    }

    /** What chooses the tick values of this axis. */
    public Object getTickCalculator() {
        return null;
    }
}
