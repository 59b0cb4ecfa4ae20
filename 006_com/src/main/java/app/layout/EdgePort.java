package app.layout;

/**
 * A label of an edge as the graph hands it out (see app.layout3.Graph#getEdgeLabels).
 */
public interface EdgePort {

    boolean isSelected();

    void setSelected(boolean selected);
}
