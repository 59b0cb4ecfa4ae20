/*
 * Builds iterators over a graph view's nodes and edges, one for the positions pass and one for the
 * candidates pass, chosen by typemask, by whether a ViewIndex exists and by three flags. The plain
 * choices run a node iterator, an edge iterator, or a ConcatIterator over both. The interleaved
 * choices share the engine in CachedIteratorBase: a stack of resumable Step objects, where
 * advance() keeps running the top step until the output buffer holds something. A step can
 * therefore pause mid-cursor and resume on the next call. Steps push child steps above themselves,
 * so a child always finishes before its parent resumes. A BitSet of visited node indices decides
 * at which endpoint an edge is emitted.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.GraphNode;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.diagram.layout.ViewIndex;
import com.welneria.obf.graph.util.IteratorUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator factory whose flags pick the traversal: reverse selects the nested walks over the cache
 * walks, followLinks lets plain node iteration use ViewIndex descendants, and indexed allows the
 * interleaved walks at all. The flags are read only when an iterator is created and passed on as
 * values, so changing them later does not affect iterators already handed out.
 */
public class CachedIterable implements SegmentIteratorSource {
    /**
     * Shared iterator returned when the typemask selects neither node nor edge types; it holds no
     * state, so one instance serves every caller.
     */
    private static final Iterator EMPTY = new Iterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    };
    /**
     * When set, an indexed request gets ForwardNestedIterator or BackwardNestedIterator instead of
     * the cache iterators; on the concatenation path it is XORed with the pass flag.
     */
    private boolean reverse = false;
    /**
     * Consulted only on the plain paths: with a non-null ViewIndex it makes NodeIterator walk the
     * index's descendants of the root instead of view.nodes().
     */
    private boolean followLinks = true;
    /**
     * Interleaved walks are used only when this is set, the view has a ViewIndex, and the typemask
     * asks for both node and edge types.
     */
    private boolean indexed = false;

    public boolean getReverse() {
        return this.reverse;
    }

    public void setReverse(boolean value) {
        this.reverse = value;
    }

    public boolean getFollowLinks() {
        return this.followLinks;
    }

    public void setFollowLinks(boolean value) {
        this.followLinks = value;
    }

    public boolean getIndexed() {
        return this.indexed;
    }

    public void setIndexed(boolean value) {
        this.indexed = value;
    }

    /**
     * Positions pass: NodeIterator and EdgeIterator get forward=true here, and the indexed walks
     * chosen are the Forward* classes.
     */
    @Override
    public Iterator iteratePositions(GraphView view, int typemask) {
        return createIterator(view, typemask, true);
    }

    /**
     * Candidates pass: the same choice as iteratePositions, with every direction flipped.
     */
    @Override
    public Iterator iterateCandidates(GraphView view, int typemask) {
        return createIterator(view, typemask, false);
    }

    /**
     * Chooses by typemask first, then by index and flags. Example: node and edge bits both set, an
     * index present, indexed=true, reverse=false and positions=false gives a
     * BackwardCacheIterator; the same call with indexed=false gives a ConcatIterator over a
     * NodeIterator and an EdgeIterator.
     */
    private Iterator createIterator(GraphView view, int typemask, boolean positions) {
        // ViewIndex.forView may return null; every branch below that uses the index tests for that
        // first.
        ViewIndex index = ViewIndex.forView(view);
        // 81 selects the node related types, 46 the edge related types
        if ((typemask & 81) != 0 && (typemask & 46) != 0) {
            if (index == null || !this.indexed) {
                // The node half follows the index only when one exists and followLinks is set;
                // both halves run in the pass's direction. The concatenation receives reverse XOR
                // positions, e.g. reverse=true with positions=true passes false.
                return (index == null || !this.followLinks) ? new Iteration.ConcatIterator(new NodeIterator(view, typemask, positions), new EdgeIterator(view, typemask, positions), this.reverse ^ positions) : new Iteration.ConcatIterator(new NodeIterator(view, index, typemask, positions), new EdgeIterator(view, typemask, positions), this.reverse ^ positions);
            } else if (this.reverse) {
                // Reverse selects the nested walks, which visit children group by group through
                // index.children instead of closing batches during one sweep of descendants.
                if (positions) {
                    return new ForwardNestedIterator(view, index, typemask);
                }
                return new BackwardNestedIterator(view, index, typemask);
            } else if (positions) {
                return new ForwardCacheIterator(view, index, typemask);
            } else {
                return new BackwardCacheIterator(view, index, typemask);
            }
        } else if ((typemask & 81) != 0) {
            // Node-only request: the same choice of node source as in the concatenation above.
            return (index == null || !this.followLinks) ? new NodeIterator(view, typemask, positions) : new NodeIterator(view, index, typemask, positions);
        } else if ((typemask & 46) != 0) {
            // Edge-only request ignores the index and the flags; only the pass direction matters.
            return new EdgeIterator(view, typemask, positions);
        } else {
            return EMPTY;
        }
    }

    /**
     * Backward interleaved walk: sweeps the index's descendants in reverse, emitting each node's
     * edges as soon as the node is reached and the nodes themselves in batches that end at a group
     * node. All output goes through the *Reversed add methods.
     */
    static class BackwardCacheIterator extends CachedIteratorBase {

        BackwardCacheIterator(GraphView view, ViewIndex index, int typemask) {
            super(view, index, typemask);
        }

        /**
         * The sweep is the only initial step; every other step is pushed by the sweep itself.
         */
        @Override
        void pushInitial() {
            this.pending.add(new BackwardSweep());
        }

        /**
         * Emits in-edges whose source is not yet visited. Because the sweep marks nodes visited on
         * arrival, these are edges to nodes the backward sweep has not reached, and they are
         * emitted here instead of later from the source's out-edges.
         */
        private final class BackwardNodeVisit implements Step {
            private final EdgeCursor cursor;

            BackwardNodeVisit(GraphNode targetNode) {
                this.cursor = targetNode.inEdges();
                // Cursor starts at the end and moves with prev(), keeping the backward order.
                this.cursor.toLast();
            }

            /**
             * Takes one edge per pass while the buffer is empty and stops once an add fills it,
             * leaving the cursor on the next edge so the next run resumes there; it returns true
             * once the cursor runs off the front.
             */
            @Override
            public boolean run() {
                // Flags.shortCircuit is read once per run; when set, the loop exits at its first
                // check and the result reflects the buffer instead of the cursor.
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = BackwardCacheIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            if (!e.isSelfLoop() && !BackwardCacheIterator.this.visited.get(e.source().index())) {
                                BackwardCacheIterator.this.addEdgeReversed(e);
                            }
                            this.cursor.prev();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }

        /**
         * Emits out-edges, last to first, whose target is not yet visited, plus self-loops, which
         * the in-edge step skips and which would otherwise never be emitted since this node is
         * already visited.
         */
        private final class BackwardEdgeVisit implements Step {
            private final EdgeCursor cursor;

            BackwardEdgeVisit(GraphNode targetNode) {
                this.cursor = targetNode.outEdges();
                this.cursor.toLast();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = BackwardCacheIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            // Example: for out-edge n→m where the sweep reached m earlier, the
                            // edge is skipped here, since m's in-edge step emitted it while n was
                            // still unvisited.
                            if (!BackwardCacheIterator.this.visited.get(e.target().index()) || e.isSelfLoop()) {
                                BackwardCacheIterator.this.addEdgeReversed(e);
                            }
                            this.cursor.prev();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }

        /**
         * Emits the nodes of one batch in list order through addNodeReversed, one per pass while
         * the buffer is empty; position persists between runs, so a resumed visit continues with
         * the next node.
         */
        private final class BackwardGroupVisit implements Step {
            private final ArrayList items;
            private int position;

            BackwardGroupVisit(ArrayList items) {
                this.items = items;
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                int size = this.items.size();
                int empty;
                while (true) {
                    if (this.position < size) {
                        empty = BackwardCacheIterator.this.buffer.isEmpty() ? 1 : 0;
                        if (shortCircuit) {
                            break;
                        }
                        if (empty != 0) {
                            GraphNode node = (GraphNode) this.items.get(this.position);
                            BackwardCacheIterator.this.addNodeReversed(node);
                            this.position++;
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.position;
                    break;
                }
                // Finished once every item is added; an empty list finishes at once, since 0 > -1.
                return empty > size - 1;
            }
        }

        /**
         * Drives the backward cache walk over index.descendantsReversed(root). Each node is marked
         * visited and appended to the current batch, and a group node closes the batch and queues
         * its visit. The node's out-edge step and then its in-edge step are pushed, in-edge step
         * on top, and run inline while the buffer stays empty. Any step left unfinished stays on
         * pending above this sweep and is resumed by advance() before the sweep itself.
         */
        private final class BackwardSweep implements Step {
            private final Iterator nodes;
            private ArrayList group;

            BackwardSweep() {
                this.nodes = BackwardCacheIterator.this.index.descendantsReversed(BackwardCacheIterator.this.index.root(BackwardCacheIterator.this.view));
                this.group = new ArrayList<>();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                // Counts steps pushed in this run that have not been seen to finish; the sweep
                // reports done only when this is zero and the descendants are used up.
                int unfinished = 0;
                boolean empty;
                while (true) {
                    if (this.nodes.hasNext() && BackwardCacheIterator.this.buffer.isEmpty()) {
                        GraphNode n = (GraphNode) this.nodes.next();
                        BackwardCacheIterator.this.visited.set(n.index());
                        this.group.add(n);
                        // The batch already holds n here, so a group node closes its batch
                        // including itself; the batch visit is pushed below the edge steps, so it
                        // runs after them.
                        if (BackwardCacheIterator.this.index.isGroup(n) && !this.group.isEmpty()) {
                            BackwardGroupVisit groupVisit = new BackwardGroupVisit(this.group);
                            BackwardCacheIterator.this.pending.add(groupVisit);
                            unfinished++;
                            this.group = new ArrayList<>();
                        }
                        BackwardEdgeVisit edgeVisit = new BackwardEdgeVisit(n);
                        // Positions are taken before each push so the step can be removed by
                        // position once it finishes.
                        int edgeIndex = BackwardCacheIterator.this.pending.size();
                        BackwardCacheIterator.this.pending.add(edgeVisit);
                        unfinished++;
                        BackwardNodeVisit nodeVisit = new BackwardNodeVisit(n);
                        int nodeIndex = BackwardCacheIterator.this.pending.size();
                        BackwardCacheIterator.this.pending.add(nodeVisit);
                        unfinished++;
                        // An unfinished in-edge step means the buffer filled, so the loop
                        // condition ends this run with the step still pending.
                        if (!nodeVisit.run()) {
                            continue;
                        }
                        BackwardCacheIterator.this.pending.remove(nodeIndex);
                        unfinished--;
                        empty = BackwardCacheIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        // The out-edge step runs only after the in-edge step finished with the
                        // buffer still empty, keeping each node's in-edges ahead of its out-edges.
                        if (!empty || !edgeVisit.run()) {
                            continue;
                        }
                        BackwardCacheIterator.this.pending.remove(edgeIndex);
                        if (--unfinished <= 0 || !BackwardCacheIterator.this.buffer.isEmpty()) {
                            continue;
                        }
                        // With both edge steps done, if this run still counts a pushed step, the
                        // top of pending is run now, so a batch visit queued for a group node
                        // emits its nodes right after that node's edges.
                        int lastIndex = BackwardCacheIterator.this.pending.size() - 1;
                        if (!((Step) BackwardCacheIterator.this.pending.get(lastIndex)).run()) {
                            continue;
                        }
                        BackwardCacheIterator.this.pending.remove(lastIndex);
                        unfinished--;
                        if (!shortCircuit) {
                            continue;
                        }
                    }
                    empty = this.nodes.hasNext();
                    break;
                }
                // When the descendants run out, the last batch has no closing group node, so it is
                // flushed here.
                if (!empty && !this.group.isEmpty()) {
                    BackwardGroupVisit groupVisit2 = new BackwardGroupVisit(this.group);
                    int groupIndex2 = BackwardCacheIterator.this.pending.size();
                    BackwardCacheIterator.this.pending.add(groupVisit2);
                    unfinished++;
                    if (groupVisit2.run()) {
                        BackwardCacheIterator.this.pending.remove(groupIndex2);
                        unfinished--;
                    }
                    this.group = new ArrayList<>();
                }
                // The sweep stays on pending until both the descendants and every step counted in
                // this run are done.
                return !this.nodes.hasNext() && unfinished == 0;
            }
        }
    }

    /**
     * Forward interleaved walk, mirroring BackwardCacheIterator: it sweeps
     * index.descendants(root), emits each node on arrival, and emits a batch's edges when the next
     * group node or the end closes the batch. Nodes are marked visited only after their in-edges
     * are handled, so an edge is emitted at whichever endpoint is handled second.
     */
    static class ForwardCacheIterator extends CachedIteratorBase {

        ForwardCacheIterator(GraphView view, ViewIndex index, int typemask) {
            super(view, index, typemask);
        }

        @Override
        void pushInitial() {
            this.pending.add(new ForwardSweep());
        }

        /**
         * Emits one node and always finishes. It is pushed below any batch visit that node
         * triggers, so when that visit pauses, the batch's edges come out before this node.
         */
        private final class ChildVisit implements Step {
            private final GraphNode node;

            ChildVisit(GraphNode node) {
                this.node = node;
            }

            @Override
            public boolean run() {
                ForwardCacheIterator.this.addNode(this.node);
                return true;
            }
        }

        /**
         * Emits in-edges whose source is already visited, skipping self-loops, then marks the node
         * visited, so edges between this node and later ones are emitted when those later nodes
         * are handled.
         */
        private final class ForwardNodeVisit implements Step {
            private final EdgeCursor cursor;
            private final GraphNode node;

            ForwardNodeVisit(GraphNode node) {
                this.node = node;
                this.cursor = node.inEdges();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = ForwardCacheIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            if (!e.isSelfLoop() && ForwardCacheIterator.this.visited.get(e.source().index())) {
                                ForwardCacheIterator.this.addEdge(e);
                            }
                            this.cursor.next();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                // Visited is set only when the loop ended with the cursor exhausted, so a visit
                // paused on a full buffer leaves the node unvisited until it resumes.
                if (!empty) {
                    ForwardCacheIterator.this.visited.set(this.node.index());
                }
                return !this.cursor.ok();
            }
        }

        /**
         * Emits out-edges whose target is already visited, plus self-loops, which ForwardNodeVisit
         * skips. It runs before the in-edge step, while this node is still unvisited.
         */
        private final class ForwardEdgeVisit implements Step {
            private final EdgeCursor cursor;

            ForwardEdgeVisit(GraphNode targetNode) {
                this.cursor = targetNode.outEdges();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = ForwardCacheIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            // Example: with a handled before b, edge a→b is skipped at a's
                            // out-edges because b is unvisited, then emitted at b's in-edges; edge
                            // b→a is emitted here at b's out-edges because a is visited.
                            if (ForwardCacheIterator.this.visited.get(e.target().index()) || e.isSelfLoop()) {
                                ForwardCacheIterator.this.addEdge(e);
                            }
                            this.cursor.next();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }

        /**
         * Handles one closed batch: for each node it pushes the in-edge step and then the out-edge
         * step on top, and runs them inline in that order while the buffer has room. position
         * moves on even when a node's steps stay pending, because they sit above this visit and
         * advance() finishes them before calling run() again.
         */
        private final class ForwardGroupVisit implements Step {
            private final ArrayList items;
            private int position;

            ForwardGroupVisit(ArrayList items) {
                this.items = items;
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                // Reset on each run: steps left over from an earlier run were finished by
                // advance() before this run began, so only this run's pushes count.
                int unfinished = 0;
                int length = this.items.size();
                int empty;
                while (true) {
                    if (this.position < length) {
                        empty = ForwardCacheIterator.this.buffer.isEmpty() ? 1 : 0;
                        if (shortCircuit) {
                            break;
                        }
                        if (empty != 0) {
                            GraphNode node = (GraphNode) this.items.get(this.position);
                            ForwardNodeVisit nodeVisit = new ForwardNodeVisit(node);
                            ForwardCacheIterator.this.pending.add(nodeVisit);
                            unfinished = 1;
                            ForwardEdgeVisit edgeVisit = new ForwardEdgeVisit(node);
                            int edgeIndex = ForwardCacheIterator.this.pending.size();
                            ForwardCacheIterator.this.pending.add(edgeVisit);
                            if (edgeVisit.run()) {
                                ForwardCacheIterator.this.pending.remove(edgeIndex);
                                if (ForwardCacheIterator.this.buffer.isEmpty() && nodeVisit.run()) {
                                    // The out-edge step was already removed, so the last entry is
                                    // this node's in-edge step.
                                    ForwardCacheIterator.this.pending.remove(ForwardCacheIterator.this.pending.size() - 1);
                                    unfinished = 0;
                                }
                            }
                            this.position++;
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.position;
                    break;
                }
                // Done only when every node was started and the last node's steps did not stay
                // pending.
                return empty > length - 1 && unfinished == 0;
            }
        }

        /**
         * Drives the forward cache walk. Each node gets a ChildVisit; a group node first closes
         * the batch collected so far and then starts a new batch with itself, so every batch after
         * the first begins with a group node. When the batch visit cannot finish, the ChildVisit
         * waits on pending below it, and the node is emitted after the batch's edges.
         */
        private final class ForwardSweep implements Step {
            private final Iterator nodes;
            private ArrayList group;

            ForwardSweep() {
                this.nodes = ForwardCacheIterator.this.index.descendants(ForwardCacheIterator.this.index.root(ForwardCacheIterator.this.view));
                this.group = new ArrayList<>();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                // Set while a batch visit pushed in this run is still pending; the loop then
                // stops, because that visit pauses only on a full buffer.
                int unfinished = 0;
                boolean status;
                while (true) {
                    if (this.nodes.hasNext() && ForwardCacheIterator.this.buffer.isEmpty()) {
                        GraphNode n = (GraphNode) this.nodes.next();
                        ChildVisit childVisit = new ChildVisit(n);
                        int childIndex = ForwardCacheIterator.this.pending.size();
                        ForwardCacheIterator.this.pending.add(childVisit);
                        if (ForwardCacheIterator.this.index.isGroup(n) && !this.group.isEmpty()) {
                            ForwardGroupVisit groupVisit = new ForwardGroupVisit(this.group);
                            int groupIndex = ForwardCacheIterator.this.pending.size();
                            ForwardCacheIterator.this.pending.add(groupVisit);
                            unfinished = 1;
                            if (groupVisit.run()) {
                                ForwardCacheIterator.this.pending.remove(groupIndex);
                                unfinished = 0;
                            }
                            this.group = new ArrayList<>();
                        }
                        this.group.add(n);
                        if (unfinished != 0) {
                            continue;
                        }
                        // ChildVisit always finishes in one run, so its entry is removed right
                        // away unless the flag ends the loop first.
                        status = childVisit.run();
                        if (shortCircuit) {
                            break;
                        }
                        if (!status) {
                            continue;
                        }
                        ForwardCacheIterator.this.pending.remove(childIndex);
                        if (!shortCircuit) {
                            continue;
                        }
                    }
                    status = this.nodes.hasNext();
                    break;
                }
                // End of descendants: the open batch has no later group node to close it, so its
                // edges are emitted here.
                if (!status && !this.group.isEmpty()) {
                    ForwardGroupVisit groupVisit2 = new ForwardGroupVisit(this.group);
                    int groupIndex2 = ForwardCacheIterator.this.pending.size();
                    ForwardCacheIterator.this.pending.add(groupVisit2);
                    unfinished = 1;
                    if (groupVisit2.run()) {
                        ForwardCacheIterator.this.pending.remove(groupIndex2);
                        unfinished = 0;
                    }
                    this.group = new ArrayList<>();
                }
                return !this.nodes.hasNext() && unfinished == 0;
            }
        }
    }

    // Resumable piece of work; run() returns true once it is finished.
    private interface Step {
        /**
         * The looping implementations keep their cursor or position in fields, stop once the
         * shared buffer is non-empty, and may push further steps onto pending, which then run
         * before them.
         */
        boolean run();
    }

    /**
     * Shared engine of the four interleaved iterators. buffer, pending and visited are created in
     * run(), and subclasses seed pending through pushInitial(), so pending and visited are null
     * until run() executes.
     */
    private static abstract class CachedIteratorBase extends Iteration.IteratorBase {
        final ViewIndex index;
        /**
         * One bit per node index; which steps set it and which test it differs per subclass.
         */
        BitSet visited;
        // Unfinished steps; the last one is resumed first.
        ArrayList pending;

        CachedIteratorBase(GraphView view, ViewIndex index, int typemask) {
            super(view, typemask);
            this.index = index;
        }

        @Override
        void run() {
            this.buffer = new ArrayList<>();
            this.pending = new ArrayList<>();
            // BitSet grows on demand, so the node count is only an initial size.
            this.visited = new BitSet(this.view.nodeCount());
            pushInitial();
        }

        /**
         * Runs the top step until the buffer holds output or pending is empty. lastIndex is read
         * before run(), so a finished step is removed by its own position even when it pushed
         * steps above itself, as NestedStart does. An unfinished step leaves the buffer empty only
         * when it pushed a child, and that child runs first on the next pass.
         */
        @Override
        void advance() {
            boolean shortCircuit = Flags.shortCircuit;
            while (this.buffer.isEmpty() && !this.pending.isEmpty()) {
                int lastIndex = this.pending.size() - 1;
                if (!((Step) this.pending.get(lastIndex)).run()) {
                    continue;
                }
                this.pending.remove(lastIndex);
                if (shortCircuit) {
                    break;
                }
            }
        }

        /**
         * Seeds pending with the subclass's first step; run() calls it after the collections
         * exist.
         */
        abstract void pushInitial();
    }

    /**
     * Nested walk used for positions when reverse is set: after handling the root's children, it
     * sweeps index.descendants(root), emitting each node and visiting each group node's children
     * at once. Edge endpoints are mapped through index.representative before the visited test, and
     * the root passes that test as if visited.
     */
    static class ForwardNestedIterator extends CachedIteratorBase {
        /**
         * index.root(view); used by the sweep, by the first group visit and by the edge filters.
         */
        private final GraphNode start;

        @Override
        void pushInitial() {
            this.pending.add(new NestedStart());
        }

        /**
         * Runs once: pushes the sweep and then the root's group visit on top, so the root's
         * children are handled before the sweep starts; it returns true and advance() removes it
         * by the position read beforehand.
         */
        private final class NestedStart implements Step {
            NestedStart() {
            }

            @Override
            public boolean run() {
                ForwardNestedIterator.this.pending.add(new NestedSweep());
                ForwardNestedIterator.this.pending.add(new NestedGroupVisit(ForwardNestedIterator.this.start));
                return true;
            }
        }

        ForwardNestedIterator(GraphView view, ViewIndex index, int typemask) {
            super(view, index, typemask);
            this.start = index.root(this.view);
        }

        /**
         * Marks each descendant visited and emits it; a group node's NestedGroupVisit is pushed
         * and run at once, and if it pauses, the sweep stays below it until it finishes.
         */
        private final class NestedSweep implements Step {
            private final Iterator nodes = ForwardNestedIterator.this.index.descendants(ForwardNestedIterator.this.start);

            NestedSweep() {
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                int unfinished = 0;
                boolean status;
                while (true) {
                    if (this.nodes.hasNext() && ForwardNestedIterator.this.buffer.isEmpty()) {
                        GraphNode n = (GraphNode) this.nodes.next();
                        ForwardNestedIterator.this.visited.set(n.index());
                        ForwardNestedIterator.this.addNode(n);
                        if (!ForwardNestedIterator.this.index.isGroup(n)) {
                            continue;
                        }
                        NestedGroupVisit groupVisit = new NestedGroupVisit(n);
                        int groupIndex = ForwardNestedIterator.this.pending.size();
                        ForwardNestedIterator.this.pending.add(groupVisit);
                        unfinished = 1;
                        status = groupVisit.run();
                        if (shortCircuit) {
                            break;
                        }
                        if (!status) {
                            continue;
                        }
                        ForwardNestedIterator.this.pending.remove(groupIndex);
                        unfinished = 0;
                        if (!shortCircuit) {
                            continue;
                        }
                    }
                    status = this.nodes.hasNext();
                    break;
                }
                return !status && unfinished == 0;
            }
        }

        /**
         * For each child of the node, pushes an in-edge step and then an out-edge step on top,
         * runs the out-edge step first, and runs the in-edge step only if the buffer is still
         * empty. The cursor moves on even when those steps stay pending, since they run first on
         * the next advance().
         */
        private final class NestedGroupVisit implements Step {
            private final GraphNode node;
            private final NodeCursor cursor;

            NestedGroupVisit(GraphNode startNode) {
                this.node = startNode;
                this.cursor = ForwardNestedIterator.this.index.children(startNode);
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                int unfinished = 0;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = ForwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            GraphNode child = this.cursor.node();
                            NestedNodeVisit nodeVisit = new NestedNodeVisit(this.node, child);
                            ForwardNestedIterator.this.pending.add(nodeVisit);
                            unfinished = 1;
                            NestedEdgeVisit edgeVisit = new NestedEdgeVisit(child);
                            int edgeIndex = ForwardNestedIterator.this.pending.size();
                            ForwardNestedIterator.this.pending.add(edgeVisit);
                            if (edgeVisit.run()) {
                                ForwardNestedIterator.this.pending.remove(edgeIndex);
                                if (ForwardNestedIterator.this.buffer.isEmpty() && nodeVisit.run()) {
                                    ForwardNestedIterator.this.pending.remove(ForwardNestedIterator.this.pending.size() - 1);
                                    unfinished = 0;
                                }
                            }
                            this.cursor.next();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty && unfinished == 0;
            }
        }

        /**
         * Emits the child's in-edges whose source maps to the root or to a visited node, leaving
         * out self-loops and edges whose source maps to the group node being visited.
         */
        private final class NestedNodeVisit implements Step {
            private final GraphNode node;
            private final EdgeCursor cursor;

            NestedNodeVisit(GraphNode startNode, GraphNode targetNode) {
                this.node = startNode;
                this.cursor = targetNode.inEdges();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = ForwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            GraphNode next = ForwardNestedIterator.this.index.representative(e.source());
                            if (!e.isSelfLoop() && (next == ForwardNestedIterator.this.start || ForwardNestedIterator.this.visited.get(next.index())) && next != this.node) {
                                ForwardNestedIterator.this.addEdge(e);
                            }
                            this.cursor.next();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }

        /**
         * Emits the child's out-edges whose target maps to the root or to a visited node, plus
         * self-loops; unlike the in-edge step, it does not exclude the group node.
         */
        private final class NestedEdgeVisit implements Step {
            private final EdgeCursor cursor;

            NestedEdgeVisit(GraphNode startNode) {
                this.cursor = startNode.outEdges();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = ForwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            GraphNode next = ForwardNestedIterator.this.index.representative(e.target());
                            if (next == ForwardNestedIterator.this.start || ForwardNestedIterator.this.visited.get(next.index()) || e.isSelfLoop()) {
                                ForwardNestedIterator.this.addEdge(e);
                            }
                            this.cursor.next();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }
    }

    /**
     * Nested walk used for candidates when reverse is set, mirroring ForwardNestedIterator: it
     * sweeps index.descendantsReversed(root) and handles the root's children last, emitting
     * through the *Reversed methods. A group node's children are visited before the group node
     * itself is emitted and marked visited, and the edge filters accept endpoints not yet visited.
     */
    static class BackwardNestedIterator extends CachedIteratorBase {
        private final GraphNode start;

        @Override
        void pushInitial() {
            this.pending.add(new NestedReverseStart());
        }

        /**
         * Pushes the root's group visit first and the sweep on top, so the sweep runs first and
         * the root's children come last.
         */
        private final class NestedReverseStart implements Step {
            NestedReverseStart() {
            }

            @Override
            public boolean run() {
                BackwardNestedIterator.this.pending.add(new NestedReverseGroupVisit(BackwardNestedIterator.this.start));
                BackwardNestedIterator.this.pending.add(new NestedReverseSweep());
                return true;
            }
        }

        BackwardNestedIterator(GraphView view, ViewIndex index, int typemask) {
            super(view, index, typemask);
            this.start = index.root(this.view);
        }

        /**
         * Marks the node visited as it emits it; for a group node this happens after its
         * NestedReverseGroupVisit, because this step is pushed below that visit.
         */
        private final class NestedChildVisit implements Step {
            private final GraphNode node;

            NestedChildVisit(GraphNode startNode) {
                this.node = startNode;
            }

            @Override
            public boolean run() {
                BackwardNestedIterator.this.visited.set(this.node.index());
                BackwardNestedIterator.this.addNodeReversed(this.node);
                return true;
            }
        }

        /**
         * Pushes a NestedChildVisit for each node and, for a group node, a children visit above it
         * that runs first; the child visit runs inline only when no children visit is left
         * pending.
         */
        private final class NestedReverseSweep implements Step {
            private final Iterator nodes = BackwardNestedIterator.this.index.descendantsReversed(BackwardNestedIterator.this.start);

            NestedReverseSweep() {
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                int unfinished = 0;
                boolean status;
                while (true) {
                    if (this.nodes.hasNext() && BackwardNestedIterator.this.buffer.isEmpty()) {
                        GraphNode n = (GraphNode) this.nodes.next();
                        NestedChildVisit childVisit = new NestedChildVisit(n);
                        int childIndex = BackwardNestedIterator.this.pending.size();
                        BackwardNestedIterator.this.pending.add(childVisit);
                        if (BackwardNestedIterator.this.index.isGroup(n)) {
                            NestedReverseGroupVisit groupVisit = new NestedReverseGroupVisit(n);
                            int groupIndex = BackwardNestedIterator.this.pending.size();
                            BackwardNestedIterator.this.pending.add(groupVisit);
                            unfinished = 1;
                            if (groupVisit.run()) {
                                BackwardNestedIterator.this.pending.remove(groupIndex);
                                unfinished = 0;
                            }
                        }
                        if (unfinished != 0) {
                            continue;
                        }
                        status = childVisit.run();
                        if (shortCircuit) {
                            break;
                        }
                        if (!status) {
                            continue;
                        }
                        BackwardNestedIterator.this.pending.remove(childIndex);
                        if (!shortCircuit) {
                            continue;
                        }
                    }
                    status = this.nodes.hasNext();
                    break;
                }
                return !status && unfinished == 0;
            }
        }

        /**
         * Walks the node's children from last to first. For each child it pushes the out-edge
         * step, then the in-edge step on top, and runs the in-edge step first, then the out-edge
         * step if the buffer still has room.
         */
        private final class NestedReverseGroupVisit implements Step {
            private final GraphNode node;
            private final NodeCursor cursor;

            NestedReverseGroupVisit(GraphNode node) {
                this.node = node;
                this.cursor = BackwardNestedIterator.this.index.children(node);
                this.cursor.toLast();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                int unfinished = 0;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = BackwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            GraphNode child = this.cursor.node();
                            NestedReverseEdgeVisit edgeVisit = new NestedReverseEdgeVisit(child);
                            BackwardNestedIterator.this.pending.add(edgeVisit);
                            unfinished = 1;
                            NestedReverseNodeVisit nodeVisit = new NestedReverseNodeVisit(this.node, child);
                            int nodeIndex = BackwardNestedIterator.this.pending.size();
                            BackwardNestedIterator.this.pending.add(nodeVisit);
                            if (nodeVisit.run()) {
                                BackwardNestedIterator.this.pending.remove(nodeIndex);
                                if (BackwardNestedIterator.this.buffer.isEmpty() && edgeVisit.run()) {
                                    BackwardNestedIterator.this.pending.remove(BackwardNestedIterator.this.pending.size() - 1);
                                    unfinished = 0;
                                }
                            }
                            this.cursor.prev();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty && unfinished == 0;
            }
        }

        /**
         * Emits the child's out-edges, last to first, whose target maps to the root or to a node
         * not yet visited, plus self-loops.
         */
        private final class NestedReverseEdgeVisit implements Step {
            private final EdgeCursor cursor;

            NestedReverseEdgeVisit(GraphNode targetNode) {
                this.cursor = targetNode.outEdges();
                this.cursor.toLast();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = BackwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            GraphNode next = BackwardNestedIterator.this.index.representative(e.target());
                            if (next == BackwardNestedIterator.this.start || !BackwardNestedIterator.this.visited.get(next.index()) || e.isSelfLoop()) {
                                BackwardNestedIterator.this.addEdgeReversed(e);
                            }
                            this.cursor.prev();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }

        /**
         * Emits the child's in-edges, last to first, whose source maps to the root or to a node
         * not yet visited, leaving out self-loops and sources that map to the group node being
         * visited.
         */
        private final class NestedReverseNodeVisit implements Step {
            private final GraphNode node;
            private final EdgeCursor cursor;

            NestedReverseNodeVisit(GraphNode startNode, GraphNode targetNode) {
                this.node = startNode;
                this.cursor = targetNode.inEdges();
                this.cursor.toLast();
            }

            @Override
            public boolean run() {
                boolean shortCircuit = Flags.shortCircuit;
                boolean empty;
                while (true) {
                    if (this.cursor.ok()) {
                        empty = BackwardNestedIterator.this.buffer.isEmpty();
                        if (shortCircuit) {
                            break;
                        }
                        if (empty) {
                            Edge e = this.cursor.edge();
                            GraphNode next = BackwardNestedIterator.this.index.representative(e.source());
                            if (!e.isSelfLoop() && (next == BackwardNestedIterator.this.start || !BackwardNestedIterator.this.visited.get(next.index())) && next != this.node) {
                                BackwardNestedIterator.this.addEdgeReversed(e);
                            }
                            this.cursor.prev();
                            if (!shortCircuit) {
                                continue;
                            }
                        }
                    }
                    empty = this.cursor.ok();
                    break;
                }
                return !empty;
            }
        }
    }

    /**
     * Plain edge iterator over view.edges(): in view order through addEdge, or from the last edge
     * backwards through addEdgeReversed when forward is false.
     */
    private static final class EdgeIterator extends Iteration.IteratorBase {
        private final EdgeCursor cursor;
        private final boolean forward;

        EdgeIterator(GraphView view, int typemask, boolean forward) {
            super(view, typemask);
            this.cursor = view.edges();
            this.forward = forward;
            // The cursor starts at the end for backward iteration, so advance() can step with
            // prev().
            if (!forward) {
                this.cursor.toLast();
            }
        }

        /**
         * With Flags.shortCircuit unset, each pass reads the current edge, moves the cursor past
         * it and adds it, repeating until the buffer holds output or the cursor leaves the range.
         */
        @Override
        void advance() {
            boolean shortCircuit = Flags.shortCircuit;
            while (this.buffer.isEmpty() && this.cursor.ok()) {
                Edge e = this.cursor.edge();
                if (this.forward) {
                    this.cursor.next();
                    addEdge(e);
                    if (!shortCircuit) {
                        continue;
                    }
                }
                this.cursor.prev();
                addEdgeReversed(e);
                if (shortCircuit) {
                    break;
                }
            }
        }
    }

    /**
     * Plain node iterator over either the index's descendants of the root or view.nodes(), forward
     * through addNode or backward through addNodeReversed.
     */
    private static final class NodeIterator extends Iteration.IteratorBase {
        private final Iterator source;
        private final boolean forward;

        NodeIterator(GraphView view, ViewIndex index, int typemask, boolean forward) {
            // Index-backed source: the root's descendants in order, or reversed for the backward
            // direction.
            this(view, forward ? index.descendants(index.root(view)) : index.descendantsReversed(index.root(view)), typemask, forward);
        }

        NodeIterator(GraphView view, int typemask, boolean forward) {
            // View-order source built from view.nodes() with IteratorUtil, reversed when forward
            // is false.
            this(view, forward ? IteratorUtil.iterator(view.nodes()) : IteratorUtil.reverseIterator(view.nodes()), typemask, forward);
        }

        /**
         * Both other constructors end here with a ready source; forward then chooses only the add
         * method.
         */
        private NodeIterator(GraphView view, Iterator source, int typemask, boolean forward) {
            super(view, typemask);
            this.source = source;
            this.forward = forward;
        }

        /**
         * Pulls nodes from the source until the buffer holds output or the source is exhausted.
         */
        @Override
        void advance() {
            boolean shortCircuit = Flags.shortCircuit;
            while (this.buffer.isEmpty() && this.source.hasNext()) {
                GraphNode n = (GraphNode) this.source.next();
                if (this.forward) {
                    addNode(n);
                    if (!shortCircuit) {
                        continue;
                    }
                }
                addNodeReversed(n);
                if (shortCircuit) {
                    break;
                }
            }
        }
    }
}
