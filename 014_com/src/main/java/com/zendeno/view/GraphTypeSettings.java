/*
 * Adds a graph type, defaulting to AREA, to the chart options and persists it inside the chart's
 * own element through the extra hooks.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.GraphType;

import org.jdom2.Element;

public final class GraphTypeSettings extends ChartSettings {

    private GraphType graphType = GraphType.AREA;
    private static final String GRAPH_TYPE_TAG = "graphType";

    public GraphTypeSettings(String elementName) {
        super(elementName);
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    @Override
    public void writeExtra(Element element) {
        writeValue(element, GRAPH_TYPE_TAG, (PersistentEnum) graphType);
    }

    @Override
    public void readExtra(Element element) {
        graphType = (GraphType) readEnum(element, GRAPH_TYPE_TAG, (Enum) graphType);
    }
}
