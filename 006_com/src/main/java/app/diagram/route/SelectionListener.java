package app.diagram.route;

import app.linked.ElementList;
import app.linked.Node3;

/**
 * Container of labels that may be added with a weight.
 */
interface SelectionListener {

    void add(Node3 label);

    /**
     * Takes a score with the label, where add takes none.
     */
    void addWeighted(Node3 label, double score);

    Node3 first();

    boolean isEmpty();

    void remove(Node3 label);

    void setMapping(ElementList trend);
}
