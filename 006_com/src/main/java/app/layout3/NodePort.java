package app.layout3;

/**
 * A label of a node as the graph hands it out (see Graph#getNodeLabels); the connectors of a
 * node realizer ({@link PortCandidate}) are its labels.
 */
public interface NodePort extends LabelItem {
}
