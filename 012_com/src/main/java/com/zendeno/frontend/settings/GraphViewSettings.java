/*
 * Graph view settings named by an id, adding a graph type that starts as GraphType.AREA.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.GraphType;

import org.jdom.Element;

public final class GraphViewSettings extends ViewSettings2 {
    private static final String GRAPH_TYPE_KEY = "graphType";
    private GraphType graphType = GraphType.AREA;

    public GraphViewSettings(String id) {
        super(id);
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    /**
     * The graph type is the only value this class writes. It is stored under the "graphType" key
     * and read back from that key by loadChildSettings.
     */
    public void saveChildSettings(Element e) {
        writeEnum(e, GRAPH_TYPE_KEY, graphType);
    }

    public void loadChildSettings(Element e) {
        graphType = readEnum(e, GRAPH_TYPE_KEY, graphType);
    }
}
