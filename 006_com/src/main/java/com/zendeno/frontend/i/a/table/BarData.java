package com.zendeno.frontend.i.a.table;

/**
 *  helper class to pass multiple values to cell renderer
 */
public class BarData {

    /**
     * bar value (1st value)
     */
    private long value;

    /**
     * filled part of the bar (2nd value)
     */
    private long total;

    /**
     * value shown in brackets
     */
    long maximum;
    private boolean visible;
    final BarCellRenderer owner;

    BarData(BarCellRenderer owner) {
        this.owner = owner;
        this.value = 0;
        this.total = 0;
        // maximum is the value shown in brackets, set by the caller.
        this.maximum = 0;
        this.visible = true;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getMaximum() {
        return maximum;
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * activate or deactivate the bar
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // The export and plain string form show only the bar value.
        return String.valueOf(value);
    }
}
