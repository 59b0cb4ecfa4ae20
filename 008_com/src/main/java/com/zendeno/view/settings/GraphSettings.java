package com.zendeno.view.settings;

import com.zendeno.chart.options.GraphType;

import org.jdom.Element;

/**
 * Settings which control the graph display. Each view type can have a different graph type, thus
 * the element name.
 */
public final class GraphSettings extends ChartViewSettings {

    /**
     * Despite the constant's name, this is an attribute key inside the element named by the
     * constructor argument, not an element name.
     */
    private static final String ELEMENT_NAME = "graphType";

    private GraphType graphType = GraphType.AREA;

    public GraphSettings(String elementName) {
        super(elementName);
    }

    public GraphType getGraphType() {
        return graphType;
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    @Override
    public void saveExtraSettings(Element parent) {
        // Writes the graph type into the element supplied by the parent class.
        super.saveExtraSettings(parent);
        writeEnum(parent, ELEMENT_NAME, graphType);
    }

    @Override
    public void loadExtraSettings(Element parent) {
        super.loadExtraSettings(parent);
        graphType = readEnum(parent, ELEMENT_NAME, graphType);
    }

}
