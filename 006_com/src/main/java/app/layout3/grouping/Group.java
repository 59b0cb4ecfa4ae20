package app.layout3.grouping;

import java.awt.geom.Rectangle2D;

/**
 * A node realizer that draws a group node (see NodeRealizer#asGroup).
 */
public interface Group {

    /**
     * @return whether the group keeps its children inside its bounds
     */
    boolean isBounded();

    /**
     * @return the area the children of the group may take
     */
    Rectangle2D getGroupBounds();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
