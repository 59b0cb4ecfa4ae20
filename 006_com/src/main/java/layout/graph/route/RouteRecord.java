package layout.graph.route;

import app.linked.EdgeList;

/**
 * State record with an index and three edge lists.
 */
class RouteRecord {

    private static final int STATE_NEW = 0;
    private static final int STATE_OPEN = 1;
    private static final int STATE_DONE = 2;
    /**
     * Until set, index is 0 and the three lists are null.
     */
    int index;
    EdgeList ins;
    EdgeList outs;
    EdgeList all;

}
