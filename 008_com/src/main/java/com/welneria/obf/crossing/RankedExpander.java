/*
 * Runs a wrapped Expander over the graph's connected components and merges the results through a
 * Ranker. Each node is labelled with a component number, and a single component is handed to the
 * expander together with the whole layering. Otherwise the nodes are grouped into one list per
 * component, the lists are optionally sorted with the bucket comparator, and each component in
 * turn is selected and expanded into a fresh layering made from the given one. The ranker then
 * combines that partial layering into the shared layering. The component map is disposed after the
 * loop ends and when an error is thrown.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.centrality.ComponentFinder;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.util.ComponentSelector;
import com.welneria.obf.graph.util.Sorter;
import java.util.Comparator;

public class RankedExpander implements Expander {

    private Ranker ranker;

    private Expander expander;

    private Comparator comparator;

    public RankedExpander(Expander expander) {
        this(expander, new DefaultRanker(), null);
    }

    public RankedExpander(Expander expander, Ranker ranker, Comparator bucketComparator) {
        if((expander == null) || (ranker == null))
            throw new NullPointerException();
        this.comparator = bucketComparator;
        this.ranker = ranker;
        this.expander = expander;
    }

    public void expand(LayoutGraph layoutGraph, Layering layering, NodeInfoMap nim) {

        // The flag is read once; when it is set, the method stops on the first pass of the
        // list-creation loop, after the whole-graph expansion if the graph had one component.
        boolean skip = LayoutFlags.skip;

        Expander expander = getExpander();
        Ranker ranker = getRanker();

        NodeMap components = layoutGraph.createNodeMap();

        try {

            // Returns the component count and stores each node's component number, 0 to cc-1, in
            // the map; that number is what files each node into store by index below.
            int cc = ComponentFinder.find(layoutGraph, components);

            if(cc == 1) {
                expander.expand(layoutGraph, layering, nim);
            }

            if((cc != 1) || skip) {

                NodeList2[] store = new NodeList2[cc];

                for(int loop = 0; loop < store.length; loop++) {
                    store[loop] = new NodeList2();
                    // with the flag set, leaves without releasing the node map
                    if(skip) {
                        return;
                    }
                }

                // store nodes with their components for now
                NodeCursor nc = layoutGraph.nodes();
                while(nc.ok()) {
                    store[components.getInt(nc.node())].add(nc.node());
                    nc.next();
                }

                sortBuckets(store, components);

                ComponentSelector iterator = new ComponentSelector(layoutGraph, components);
                for(int buckets = 0; buckets < cc; buckets++) {

                    // Selection uses the component number of the bucket's first node, so sorting
                    // changes the processing order without breaking the link from bucket to
                    // component.
                    iterator.select(components.get(store[buckets].firstNode()));

                    Layering bucket = layering.createLayering();

                    expander.expand(layoutGraph, bucket, nim);

                    // The ranker receives both the partial layering just filled and the shared
                    // layering it contributes to.
                    ranker.rank(layoutGraph, nim, bucket, layering);

                    if(skip) {
                        return;
                    }
                }
                iterator.reset();
            }
        }
        catch(Throwable t) {
            layoutGraph.disposeNodeMap(components);
            throw t;
        }
        layoutGraph.disposeNodeMap(components);
    }

    /**
     * With no comparator, the buckets stay in component-number order.
     */
    protected void sortBuckets(NodeList2[] buckets, DataProvider components) {
        Comparator comp = getComparator();
        if(comp != null) {
            Sorter.sort(buckets, comp);
        }
    }

    public Expander getExpander() {
        return expander;
    }

    public void setExpander(Expander expander) {
        if(expander == null) {
            throw new NullPointerException();
        }
        this.expander = expander;
    }

    public Ranker getRanker() {
        return ranker;
    }

    public void setRanker(Ranker ranker) {
        if(ranker == null) {
            throw new NullPointerException();
        }
        this.ranker = ranker;
    }

    public Comparator getComparator() {
        return comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
