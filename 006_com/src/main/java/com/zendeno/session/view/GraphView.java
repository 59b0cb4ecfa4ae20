package com.zendeno.session.view;

import com.zendeno.chart.options.TickMarks;

import org.jdom2.Element;

/**
 * Settings of a graph view: the grid lines drawn for the vertical axis.
 */
public class GraphView extends TimeAxisView {
    private static final String TICK_MARKS_KEY = "tickMarks";

    private TickMarks tickMarks = TickMarks.MAJOR;

    public GraphView(String key) {
        super(key);
    }

    public TickMarks getTickMarks() {
        return tickMarks;
    }

    public void setTickMarks(TickMarks tickMarks) {
        this.tickMarks = tickMarks;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, TICK_MARKS_KEY, tickMarks);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        tickMarks = (TickMarks)readEnum(element, TICK_MARKS_KEY, tickMarks);
    }
}
