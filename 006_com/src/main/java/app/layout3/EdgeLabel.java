package app.layout3;

import app.layout.EdgePort;
import app.linked.Edge;

/**
 * A text label of an edge, centered on the middle of the line from the source to the target
 * end point.
 */
public class EdgeLabel extends Label implements EdgePort, LabelItem {
    private EdgeRealizer owner;
    private boolean selected;
    private double x;
    private double y;

    public EdgeLabel() {
        super();
    }

    void setOwner(EdgeRealizer owner) {
        this.owner = owner;
        place();
    }

    /**
     * @return the edge the label belongs to, or null while its realizer has no edge
     */
    public Edge getEdge() {
        return owner == null ? null : owner.getEdge();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return whether the point lies in the box of this label; a hidden label has no box
     */
    public boolean containsPoint(double px, double py) {
        return !isHidden() && px >= x && px <= x + width && py >= y && py <= y + height;
    }

    protected void place() {
        if (owner == null) {
            x = -width / 2.0;
            y = -height / 2.0;
            return;
        }
        x = (owner.getSourceX() + owner.getTargetX() - width) / 2.0;
        y = (owner.getSourceY() + owner.getTargetY() - height) / 2.0;
    }

    public Object clone() {
        EdgeLabel copy = (EdgeLabel) super.clone();
        copy.owner = null;
        copy.selected = false;
        return copy;
    }
}
