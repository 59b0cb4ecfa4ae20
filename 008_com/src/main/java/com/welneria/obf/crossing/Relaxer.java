/*
 * Callback that adjusts a layering given its graph, node data and router.
 */
package com.welneria.obf.crossing;

import com.welneria.labeling.placement.LayoutGraph;

public interface Relaxer {

    void relax(LayoutGraph graph, Layering layering, NodeInfoMap nim,
            EdgeRouter router);
}
