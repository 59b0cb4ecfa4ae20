package com.zendeno.session.settings;

import com.zendeno.chart.options.NodeMarker;
import com.zendeno.session.view.GraphView;

import org.jdom2.Element;

/**
 * Settings of the telemetry comparison graph: the graph view settings plus the symbol drawn at
 * each snapshot point.
 */
public class TelemetrySettings extends GraphView {
    private static final String SYMBOL_KEY = "symbol";

    private NodeMarker symbol = NodeMarker.CIRCLE;

    public TelemetrySettings(String key) {
        super(key);
    }

    public NodeMarker getSymbol() {
        return symbol;
    }

    public void setSymbol(NodeMarker symbol) {
        this.symbol = symbol;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, SYMBOL_KEY, symbol);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        symbol = (NodeMarker) readEnum(element, SYMBOL_KEY, symbol);
    }
}
