// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A named list of chart points; listeners are told when it changes. */
public class DefaultChartModel implements ChartModel {
    private final String name;
    private final List<Chartable> points = new ArrayList<>();
    private final List<ChangeListener> listeners = new ArrayList<>();

    public DefaultChartModel() {
        this("");
    }

    public DefaultChartModel(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addPoint(double x, double y) {
        addPoint(new ChartPoint3D(x, y, 0));
    }

    public void addPoint(Chartable point) {
        points.add(point);
        update();
    }

    /** Removes the point; with fireEvent the listeners are told now, else on the next {@link #update()}. */
    public void removePoint(Chartable point, boolean fireEvent) {
        points.remove(point);
        if (fireEvent) {
            update();
        }
    }

    public void clearPoints() {
        points.clear();
        update();
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    @Override
    public Chartable getPoint(int index) {
        return points.get(index);
    }

    @Override
    public Iterator<Chartable> iterator() {
        return new ArrayList<>(points).iterator();
    }

    /** The smallest range that holds the x positions of all points (0..1 if there are none). */
    public Range<Double> getXRange() {
        return range(true);
    }

    public Range<Double> getYRange() {
        return range(false);
    }

    private Range<Double> range(boolean x) {
        if (points.isEmpty()) {
            return new NumericRange(0, 1);
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Chartable c : points) {
            double v = x ? c.getX().position() : c.getY().position();
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return new NumericRange(min, max);
    }

    /** Tells the listeners that the points changed. */
    public void update() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<>(listeners)) {
            l.stateChanged(e);
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
}
