package com.zendeno.session.view;

import com.zendeno.chart.options.GraphType;

import org.jdom2.Element;

/**
 * Settings of a telemetry graph view: the grid lines and whether the graph is drawn as area or line.
 */
public class StatisticsView extends GraphView {
    private static final String GRAPH_TYPE_KEY = "graphType";

    private GraphType graphType = GraphType.AREA;

    public StatisticsView(String key) {
        super(key);
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, GRAPH_TYPE_KEY, graphType);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        graphType = (GraphType)readEnum(element, GRAPH_TYPE_KEY, graphType);
    }
}
