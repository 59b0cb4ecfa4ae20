/*
 * Step layout that visits nodes in a changing order. apply keeps a snapshot array of the graph's
 * nodes and walks it. A node at ratio exactly 1 is reset and re-scored; any other node is placed
 * by the modifiers in placeNode and then moved by the forces in moveNode. With an empty boundary,
 * nodes go in groups whose placements run as NodeTasks on a solver; otherwise they go one by one.
 * After each group or node, shuffleRange reorders the array.
 */
package app.layout.force;

import c.graph.Node;
import c.util.Randomizer;
import c.util.TaskExecutor;

import java.util.ArrayList;

class ShuffleLayout extends StepLayout {

    /**
     * In randomized mode, a node is swapped forward when its local cooling exceeds the global
     * cooling times (2 - swapRatio). With 0.25 and cooling 0.4, the threshold is 0.7.
     */
    private double swapRatio = 0.25;
    private boolean randomized;
    /**
     * Node count at the last snapshot. It is set to -1 by reset, so the next apply always takes a
     * new snapshot.
     */
    private int nodeCount;
    /**
     * Group length and span of random swaps: a third of the graph size plus one. With 10 nodes it
     * is 4, giving groups 0-3, 4-7 and 8-9.
     */
    private int groupSize;
    /**
     * Scratch vector used only by moveNode; placeNode allocates its own vector for each call.
     */
    private Displacement displacement = new Point3F();
    private Node[] nodes;

    /**
     * Creates a new shuffling layout algorithm.
     */
    ShuffleLayout() {
        this( false );
    }

    /**
     * Creates a new shuffle based layout and allows to configure whether random swap are performed.
     */
    ShuffleLayout( boolean randomized ) {
        this.randomized = randomized;
    }

    /**
     * Returns the ratio that decides which nodes are swapped in randomized mode.
     */
    public double getSwapRatio() {
        return swapRatio;
    }

    /**
     * Defines the ratio that decides which nodes are swapped in randomized mode.
     */
    public void setSwapRatio( double swapRatio ) {
        this.swapRatio = swapRatio;
    }

    /**
     * Returns the value that defines whether elements in the node list are swapped randomly.
     */
    public boolean getRandomized() {
        return randomized;
    }

    /**
     * Defines whether elements in the node list are swapped randomly.
     */
    public void setRandomized( boolean value ) {
        randomized = value;
    }

    /**
     * Clears data from the previous layout step.
     */
    @Override
    public void reset() {
        nodes = null;
        nodeCount = -1;
    }

    /**
     * Modifies the layout with the given context.
     *
     * @param ctx The context for evaluation
     */
    @Override
    public void apply( final LayoutContext ctx ) {
        final boolean dbg = Settings.debugEnabled;

        LayoutGraph graph = ctx.getGraph();
        // A changed node count invalidates the array, since its indices would no longer match the
        // graph.
        if( nodes == null || nodeCount != graph.getNodeCount() ) {
            // Restart shuffling with new nodes
            nodes = snapshotNodes( graph );
        }

        parallel:
        if( ctx.getBoundary().isEmpty() ) {
            // place the nodes group by group
            ArrayList<ShuffleLayout.NodeTask> activeNodes = new ArrayList<ShuffleLayout.NodeTask>( nodes.length );
            for( int i = 0; i < nodes.length; i += groupSize ) {
                activeNodes.clear();
                // end is inclusive and clipped to the last index, so the final group may be
                // shorter.
                int end = Math.min( i + groupSize - 1, nodes.length - 1 );
                for( int k = i; k <= end; k++ ) {
                    LayoutGraph.NodePosition node = graph.getPosition( nodes[ k ] );
                    double ratio = node.getRatio();
                    if( dbg )
                        break;
                    // A node at ratio exactly 1 is reset and re-scored directly instead of being
                    // queued as a task.
                    if( ratio == 1d ) {
                        node.reset();
                        node.setRatio( evaluator.compute( node, ctx ) );
                    } else {
                        activeNodes.add( new NodeTask( node, ctx ) );
                    }
                }
                (activeNodes.size() < 10 ? ctx.getXSolver() : ctx.getYSolver()).execute( activeNodes );
                // Forces are applied afterwards in this loop because moveNode writes the shared
                // displacement field.
                for( NodeTask task : activeNodes ) {
                    moveNode( task.getNode(), ctx );
                    if( dbg )
                        break;
                }
                // Reordering happens once the group is done, so it only changes which nodes later
                // groups and later steps visit.
                shuffleRange( i, end, ctx );
                if( dbg )
                    break parallel;
            }
            return;
        }

        // nodes at ratio 1 are reset, all others are placed
        int first = 0;
        for( int i = 0; i < nodes.length; i++ ) {
            LayoutGraph.NodePosition node = graph.getPosition( nodes[ i ] );
            double ratio = node.getRatio();
            if( dbg ) {
                first = ratio > 1d ? 1 : ratio == 1d ? 0 : -1;
                break;
            }
            if( ratio == 1d ) {
                node.reset();
                node.setRatio( evaluator.compute( node, ctx ) );
                if( dbg )
                    placeNode( node, ctx );
            } else {
                placeNode( node, ctx );
            }
        }

        // In randomized mode the swaps reach past i, so a later index can hold a node already
        // moved in this pass.
        for( int i = first; i < nodes.length; i++ ) {
            LayoutGraph.NodePosition node = graph.getPosition( nodes[ i ] );
            if( node.getRatio() != 1d ) {
                moveNode( node, ctx );
                shuffleRange( i, i, ctx );
            }
            if( dbg )
                break;
        }
    }

    private void shuffleRange( int start, int end, final LayoutContext ctx ) {
        final boolean dbg = Settings.debugEnabled;
        LayoutView pd = ctx.getView();
        double cooling = pd.getCooling();
        if( randomized ) {
            // range is the group length, so i + range is the same slot in the next group, wrapping
            // at the array end.
            int range = end - start + 1;
            for( int i = start; i <= end; i++ ) {
                double heat = pd.getNodeState( nodes[ i ] ).getLocalCooling();
                if( dbg )
                    return;
                if( heat > cooling * (2 - swapRatio) )
                    swap( i, (i + range) % nodes.length );
            }
            // Random pair swaps fall within the groupSize slots after end, taken modulo the array
            // length. Arrays of two or fewer nodes skip them.
            if( nodes.length > 2 ) {
                for( int i = start; i <= end; i++ ) {
                    if( ctx.getRandom().nextInRange( 0, 2 ) == 1 )
                        swap( ctx.getRandom().nextInRange( end + 1, end + groupSize ) % nodes.length,
                                ctx.getRandom().nextInRange( end + 1, end + groupSize ) % nodes.length );
                }
            }
            return;
        }
        // Non-randomized mode: each slot trades places with one drawn by nextInt(i + 1). swap
        // ignores a draw equal to i.
        for( int i = start; i <= end; i++ ) {
            swap( i, ctx.getRandom().nextInt( i + 1 ) );
            if( dbg )
                break;
        }
    }

    /**
     * Applies the modifiers in list order and moves the node by each returned displacement, with
     * the hooks around every modifier. It runs both inline and from NodeTask.run.
     */
    protected void placeNode( LayoutGraph.NodePosition node, LayoutContext ctx ) {
        final boolean dbg = Settings.debugEnabled;
        node.reset();
        Displacement disp = new Point3F();
        for( int ai = 0; ai < modifiers.size(); ai++ ) {
            Modifier2 modifier = (Modifier2) modifiers.get( ai );
            disp.reset();
            onNodeStart( node );
            node.moveBy( modifier.apply( node, ctx, disp ) );
            onRuleApplied( modifier );
            if( dbg )
                break;
        }
    }

    /**
     * Re-scores the node, then clears the shared displacement field before the forces write into
     * it.
     */
    private void moveNode( LayoutGraph.NodePosition node, LayoutContext ctx ) {
        node.setRatio( evaluator.compute( node, ctx ) );
        displacement.reset();
        forces.apply( node, ctx, displacement );
    }

    private Node[] snapshotNodes( LayoutGraph graph ) {
        nodeCount = graph.getNodeCount();
        groupSize = graph.getGraph().size() / 3 + 1;
        return graph.getGraph().toNodeArray();
    }

    protected void onNodeStart( LayoutGraph.NodePosition node ) {
    }

    protected void onRuleApplied( Modifier2 action ) {
    }

    private void swap( int i, int j ) {
        if( i == j )
            return;
        Node val = nodes[ j ];
        nodes[ j ] = nodes[ i ];
        nodes[ i ] = val;
    }

    /**
     * Context given to each NodeTask. Every call goes to the wrapped context except getRandom,
     * which returns a private Randomizer.
     */
    static class ContextWrapper extends LayoutContext {

        private final LayoutContext context;
        private Randomizer random;

        ContextWrapper( LayoutContext context ) {
            this.context = context;
            // Seeded from one draw of the wrapped random, so each task has its own random stream
            // and each task creation advances the shared one once.
            this.random = new Randomizer( context.getRandom().nextInt() );
        }

        Boundary getBoundary() {
            return context.getBoundary();
        }

        @Override
        public long getStartTime() {
            return context.getStartTime();
        }

        @Override
        public double getTemperature() {
            return context.getTemperature();
        }

        void setTemperature( double value ) {
            context.setTemperature( value );
        }

        @Override
        public LayoutView getView() {
            return context.getView();
        }

        void setGraph( LayoutGraph graph ) {
            context.setGraph( graph );
        }

        @Override
        public int getStep() {
            return context.getStep();
        }

        void setStep( int value ) {
            context.setStep( value );
        }

        @Override
        public Randomizer getRandom() {
            return random;
        }

        @Override
        public long getElapsedTime() {
            return context.getElapsedTime();
        }

        LayoutGraph getGraph() {
            return context.getGraph();
        }

        @Override
        public double getBoundaryHeight() {
            return context.getBoundaryHeight();
        }

        @Override
        public double getBoundaryWidth() {
            return context.getBoundaryWidth();
        }

        TaskExecutor getXSolver() {
            return context.getXSolver();
        }

        TaskExecutor getYSolver() {
            return context.getYSolver();
        }

        @Override
        void release() {
            context.release();
        }
    }

    /**
     * Places one node through the owning layout's placeNode, using a wrapped context. apply
     * collects these tasks for a solver.
     */
    class NodeTask implements Runnable {

        private final ShuffleLayout owner;
        private LayoutGraph.NodePosition node;
        private LayoutContext context;

        NodeTask( LayoutGraph.NodePosition node, LayoutContext context ) {
            this.owner = ShuffleLayout.this;
            this.node = node;
            this.context = new ContextWrapper( context );
        }

        public LayoutGraph.NodePosition getNode() {
            return node;
        }

        public void run() {
            owner.placeNode( node, context );
        }
    }
}
