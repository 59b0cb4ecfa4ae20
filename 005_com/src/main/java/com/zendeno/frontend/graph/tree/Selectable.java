/*
 * Single yes/no switch that both tree renderers query to decide whether a grey object id follows
 * each description.
 */
package com.zendeno.frontend.graph.tree;

public interface Selectable {
   boolean isSelectable();
}
