/*
 * Accepts exactly the elements that the owning ElementSelector does not match, the complement of
 * ForwardFilter for the same graph.
 */
package app.layout3;

import graph.transform.ElementFilter;

class NegatedForwardFilter implements ElementFilter {

    private final Graph target;
    private final ElementSelector owner;

    NegatedForwardFilter(ElementSelector selector, Graph graph) {
        this.owner = selector;
        this.target = graph;
    }

    public boolean accept(Object obj) {
        return !ElementSelector.matchesVia(this.owner, obj, this.target);
    }
}
