// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.axis), written only with the members this project calls.
package com.jidesoft.chart.axis;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** Chooses round tick values for a numeric range and formats them. */
public class DefaultNumericTickCalculator {
    private NumberFormat numberFormat = NumberFormat.getInstance();

    public DefaultNumericTickCalculator() {
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /** About count round values from min to max (1, 2 or 5 times a power of ten apart). */
    public double[] calculateTickValues(double min, double max, int count) {
        if (!(max > min)) {
            return new double[]{min};
        }
        double raw = (max - min) / Math.max(1, count);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double f : new double[]{1, 2, 5, 10}) {
            if (f * magnitude >= raw) {
                step = f * magnitude;
                break;
            }
        }
        List<Double> ticks = new ArrayList<>();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
            ticks.add(Math.abs(v) < step * 1e-9 ? 0 : v);
        }
        return ticks.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public String format(double value) {
        return numberFormat.format(value);
    }
}
