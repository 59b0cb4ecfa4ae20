package app.curve.segment;

import app.linked.Node3;

/**
 * Pairs a node with a Change; kind and weight are read from the change on every call.
 */
class Candidate {

    Node3 node;

    Change metric;

    // Creates a Candidate for the given node and change.
    Candidate(Node3 node, Change metric) {
        this.node = node;
        this.metric = metric;
    }

    // Returns the kind of this change.
    byte kind() {
        return (metric.getKind());
    }

    // Returns the weight of this change.
    int weight() {
        return (metric.getWeight());
    }
}
