package app.layout3;

import app.geom.Size;

/**
 * A node realizer with a minimal size (see NodeRealizer#asPanel).
 */
public interface NodeLabelModel {

    /**
     * @return the smallest size the node may take, or null for none
     */
    Size getMinSize();
}
