// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.axis), written only with the members this project calls.
package com.jidesoft.chart.axis;

/** Axis of numbers; its ticks come from a {@link DefaultNumericTickCalculator}. */
public class NumericAxis extends Axis {
    private final DefaultNumericTickCalculator tickCalculator = new DefaultNumericTickCalculator();

    public NumericAxis() {
    }

    public NumericAxis(String label) {
        super(label);
    }

    @Override
    public DefaultNumericTickCalculator getTickCalculator() {
        return tickCalculator;
    }
}
