package io.graphml.table;

import app.export.graphml.read.ReadHelper;
import app.layout3.NodePort;

import org.w3c.dom.Node;

/**
 * Alternative reader used for port graphics whose configuration name
 * is not known to the node port.
 */
public interface PortGraphicsConfigurator {

    /**
     * Parses the given graphics element and configures the node port.
     * @param port The port to be configured.
     * @param node The node that details the read operation.
     * @param helper The helper used for the read operation.
     */
    public void read(NodePort port, Node node, ReadHelper helper);
}
