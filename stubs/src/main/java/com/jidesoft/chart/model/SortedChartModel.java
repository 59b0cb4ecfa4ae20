// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

import com.jidesoft.chart.Orientation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The points of another model sorted by x (vertical orientation) or by y (horizontal). */
public class SortedChartModel implements ChartModel {
    private final ChartModel model;
    private final Orientation orientation;

    public SortedChartModel(ChartModel model, Orientation orientation) {
        this.model = model;
        this.orientation = orientation;
    }

    private List<Chartable> sorted() {
        List<Chartable> list = new ArrayList<>();
        for (Chartable c : model) {
            list.add(c);
        }
        Comparator<Chartable> cmp = orientation == Orientation.horizontal
                ? Comparator.comparingDouble(c -> c.getY().position())
                : Comparator.comparingDouble(c -> c.getX().position());
        list.sort(cmp);
        return list;
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public int getPointCount() {
        return model.getPointCount();
    }

    @Override
    public Chartable getPoint(int index) {
        return sorted().get(index);
    }

    @Override
    public Iterator<Chartable> iterator() {
        return sorted().iterator();
    }
}
