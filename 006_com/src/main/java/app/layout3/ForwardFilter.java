/*
 * Accepts exactly the elements that the owning ElementSelector matches within the graph given at
 * construction.
 */
package app.layout3;

import graph.transform.ElementFilter;

class ForwardFilter implements ElementFilter {

    private final Graph target;
    private final ElementSelector owner;

    ForwardFilter(ElementSelector selector, Graph graph) {
        this.owner = selector;
        this.target = graph;
    }

    public boolean accept(Object obj) {
        return ElementSelector.matchesVia(this.owner, obj, this.target);
    }
}
