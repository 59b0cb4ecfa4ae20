/*
 * Callback contract for node moves. The event carries the moved body and its old and new three
 * coordinates, with the layout graph as the EventObject source. NodeGridFeature's listener uses
 * the old coordinates to remove the node from its grid cell and the new ones to insert it again.
 */
package app.layout.force;

import java.util.EventListener;
import java.util.EventObject;

public interface NodeMoveListener extends EventListener {
    /**
     * <p>Listener interface that notifies when a node moves from or to a new position.</p>
     */
    void onNodeMoved(NodeMoveEvent e);

    static class NodeMoveEvent extends EventObject {
        private final LayoutView layout;
        private final Body node;
        private final double oldX, oldY, oldZ;
        private final double newX, newY, newZ;


        /**
         * The layout graph is both the event source and the view returned by getLayout. All fields
         * are final, so an event never changes after it is created.
         */
        public NodeMoveEvent(final LayoutGraph layout,
                             final Body node, final double oldX, final double oldY, final double oldZ,
                             final double newX, final double newY, final double newZ) {
            super(layout);
            this.layout = layout;
            this.node = node;
            this.oldX = oldX;
            this.oldY = oldY;
            this.oldZ = oldZ;
            this.newX = newX;
            this.newY = newY;
            this.newZ = newZ;
        }


        public LayoutView getLayout() {
            return layout;
        }


        public Body getNode() {
            return node;
        }


        public double getNewX() {
            return newX;
        }


        public double getNewY() {
            return newY;
        }


        public double getNewZ() {
            return newZ;
        }


        public double getOldX() {
            return oldX;
        }


        public double getOldY() {
            return oldY;
        }


        public double getOldZ() {
            return oldZ;
        }
    }
}
