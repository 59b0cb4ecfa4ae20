package app.layout3;

/**
 * A selectable label of a node or an edge.
 */
public interface LabelItem {

    boolean isSelected();

    void setSelected(boolean selected);
}
