/*
 * Rewriters that mark the nodes of a decode context's graph with decoders before a block lays that
 * graph out, and remove the marks afterwards. process calls begin, which stores the block and
 * context and, when the graph has nodes, calls setUp. The base setUp creates a node mark map and
 * registers it, together with a value function, as lookups under the block's decoder and value
 * keys. Each constant's setUp calls super.setUp first, because marks is null until then, and then
 * assigns decoders through applyNode, applyToSubtree and applyToChildren.
 */
package app.job;

import app.filter.LayoutFilter;
import app.graph.DataLookup;
import app.graph.Edge;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeMarks;
import app.layout.DecodeContext;
import app.codec.Assignment;
import app.codec.Block;
import app.codec.Branch;
import app.codec.Decoder;
import app.codec.Empty;
import app.codec.Literal;
import app.codec.Terminal;
import app.codec.TreeLayouter;
import app.codec.Weight;
import app.metrics.Context;

abstract class TreeRewriter {

    protected TreeRewriter() {
    }

    /**
     * Marks the root and every node reachable below it through out edges with the same
     * general-mode assignment instance, with count 1.
     */
    public static final TreeRewriter SingleLeaf = new TreeRewriter() {

        protected void setUp() {
            super.setUp();
            Assignment leaf = new Assignment();
            leaf.setMode(Terminal.Mode.GENERAL);
            leaf.setCount(1);

            applyToSubtree(Context.findRoot(context), leaf);
        } 
    };

    /**
     * Same as SingleLeaf, but the shared assignment is built with FIRST as both positions.
     */
    public static final TreeRewriter PairedLeaf = new TreeRewriter() {
        protected void setUp() {            
            super.setUp();
            Assignment leaf = new Assignment(Terminal.Position.FIRST, Terminal.Position.FIRST);            
            leaf.setMode(Terminal.Mode.GENERAL);
            leaf.setCount(1);              
            applyToSubtree(Context.findRoot(context), leaf);
        } 
    };

    /**
     * Marks no node; it only gives the block being processed a weight of 20.0, and only when the
     * graph is not empty, since begin skips setUp otherwise.
     */
    public static final TreeRewriter WeightedLeaf = new TreeRewriter() {
        protected void setUp() {

            super.setUp();
            Weight leaf = new Weight();
            leaf.setValue(20.0);
            block.setWeight(leaf);
        }
    };

    /**
     * The root gets a SPLIT branch holding two layouters, and its immediate children are divided
     * by position. With 5 children, half is 2, so the subtrees of children 0 and 1 get leftChild
     * and those of children 2, 3 and 4 get rightChild.
     */
    public static final TreeRewriter BinarySplit = new TreeRewriter() {

        protected void setUp() {
            boolean debugging = Job.debugging;
            super.setUp();

            Node2 treeNode = Context.findRoot(context);

            TreeLayouter leftChild = new TreeLayouter(Terminal.Position.NESTED);
            leftChild.setMode(Terminal.Mode.GENERAL);

            TreeLayouter rightChild = new TreeLayouter();
            rightChild.setMode(Terminal.Mode.GENERAL);
            Branch split = new Branch(Terminal.Position.SPLIT, leftChild, rightChild);
            applyNode(treeNode, split);

            // Apply leftChild to the first n/2 immediate children in order
            //     and apply rightChild to the others.
            int half = treeNode.childCount() / 2;  //  even numbered children always split evenly
            // Replaces the stored context with the root's graph; the cast throws
            // ClassCastException if that graph is not a DecodeContext.
            context = (DecodeContext) treeNode.getGraph();
            int i = 0;

            Edge childEdge = treeNode.firstOutEdge();
            while (childEdge != null) {
                Node2 child = childEdge.target();
                if (i < half) {
                    applyToSubtree(child, leftChild);
                    if (debugging) {
                        applyToSubtree(child, rightChild);
                    }
                } else {
                    applyToSubtree(child, rightChild);
                }
                ++i;
                childEdge = childEdge.nextOutEdge();
                // When Job.debugging is set, only the first child is visited, and it is passed
                // both layouters.
                if (debugging) {
                    break;
                }
            }

        }
    };

    /**
     * Needs two full binary levels below the root. The root gets a SPLIT branch of OUTER and
     * default binary layouters, each child gets a NESTED branch, and in each child the first
     * grandchild's subtree gets a FIRST assignment and the second's a SECOND one.
     */
    public static final TreeRewriter DoubleBinarySplit = new TreeRewriter() {

        protected void setUp() {   
            super.setUp();
            Node2 splitNode = Context.findRoot(context);

            // Make a new splitter, the root of the tree being rewritten.
            TreeLayouter leftChild = new TreeLayouter(Terminal.Position.OUTER);
            leftChild.setMode(Terminal.Mode.BINARY);
            TreeLayouter rightChild = new TreeLayouter();    
            rightChild.setMode(Terminal.Mode.BINARY);
            // This splitter must have exactly two children.
            Branch splith = new Branch(Terminal.Position.SPLIT, leftChild, rightChild);
            try {
                // The root is marked before its child count is checked, so the mark exists when
                // the exception leaves; process still strips it in its finally block.
                applyNode(splitNode, splith);
                if (splitNode.childCount() != 2) {
                    throw new IllegalStateException("May only be used with a binary tree.");
                }
            } catch (IllegalStateException ex) {
                throw ex;
            }

            // Reading the second child through the first edge's next edge relies on the count
            // check above.
            Node2 aChild = splitNode.firstOutEdge().target();
            Node2 bChild = splitNode.firstOutEdge().nextOutEdge().target();

            // Make new splitters for each of the children
            leftChild = new TreeLayouter(Terminal.Position.FIRST);
            leftChild.setMode(Terminal.Mode.BINARY);
            rightChild = new TreeLayouter(Terminal.Position.SECOND);   
            rightChild.setMode(Terminal.Mode.BINARY);
            splith = new Branch(Terminal.Position.NESTED, leftChild, rightChild);            

            // Both children share one Branch instance, and both are marked before their own child
            // counts are checked below.
            applyNode(aChild, splith);                   
            applyNode(bChild, splith); 

            // Make the leaves 
            Assignment leannot = new Assignment(Terminal.Position.FIRST, Terminal.Position.FIRST);
            leannot.setMode(Terminal.Mode.BINARY);
            leannot.setCount(1);


            Assignment ranot = new Assignment(Terminal.Position.SECOND, Terminal.Position.SECOND);    
            try {
                ranot.setMode(Terminal.Mode.BINARY);
                ranot.setCount(1);
                if (aChild.childCount() != 2) {
                    throw new IllegalStateException("May only be used with a binary tree.");
                }
            } catch (IllegalStateException ex) {
                throw ex;
            }

            try {
                if (bChild.childCount() != 2) {
                    throw new IllegalStateException("May only be used with a binary tree.");
                }
            } catch (IllegalStateException ex) {
                throw ex;
            }

            Node2 aChild1 = aChild.firstOutEdge().target();
            Node2 aChild2 = aChild.firstOutEdge().nextOutEdge().target();
            applyToSubtree(aChild1, leannot);  
            applyToSubtree(aChild2, ranot);  

            Node2 bChild1 = bChild.firstOutEdge().target();
            Node2 bChild2 = bChild.firstOutEdge().nextOutEdge().target();
            applyToSubtree(bChild1, leannot);    
            applyToSubtree(bChild2, ranot);   
        }
    };

    /**
     * The root's SPLIT branch pairs a SECOND-position assignment as left with a FIRST-position one
     * as right. The first child's subtree receives left and the second's receives right, so
     * positions are crossed relative to child order.
     */
    public static final TreeRewriter BinaryPair = new TreeRewriter() {

        protected void setUp() {
            super.setUp();
            Node2 splith = Context.findRoot(context);

            Assignment left = new Assignment(Terminal.Position.SECOND, Terminal.Position.SECOND);
            left.setMode(Terminal.Mode.BINARY);
            left.setCount(1);
            Assignment right = new Assignment(Terminal.Position.FIRST, Terminal.Position.FIRST);
            right.setMode(Terminal.Mode.BINARY);
            right.setCount(1);

            Branch pair = new Branch(Terminal.Position.SPLIT, left, right);

            try {
                applyNode(splith, pair);
                if (splith.childCount() != 2) {
                    throw new IllegalStateException("May only be used with a binary tree.");
                }
            } catch (IllegalStateException ex) {
                throw ex;
            }

            Node2 aChild = splith.firstOutEdge().target();
            Node2 bChild = splith.firstOutEdge().nextOutEdge().target();
            applyToSubtree(aChild, left);  
            applyToSubtree(bChild, right);  
        }
    };

    /**
     * The root gets an Empty decoder. Each immediate child gets a layouter, and every node below
     * that child gets the matching weight. With 4 children, half is 2: children 0 and 1 take
     * leftChild and leftWe, and children 2 and 3 take rightChild and rightWe.
     */
    public static final TreeRewriter SplitWeighted = new TreeRewriter() {
        protected void setUp() {
            boolean debugging = Job.debugging;
            super.setUp();
            Node2 parent = Context.findRoot(context);
            applyNode(parent, new Empty());

            // Make a left weight for the first half of the children and a right one for the rest.
            Weight leftWe = new Weight(Terminal.Position.NESTED);
            Weight rightWe = new Weight();

            TreeLayouter leftChild = new TreeLayouter(Terminal.Position.NESTED);
            leftChild.setMode(Terminal.Mode.GENERAL);

            TreeLayouter rightChild = new TreeLayouter();
            rightChild.setMode(Terminal.Mode.GENERAL);

            // Apply leftChild and its weight to the first n/2 immediate children in order
            //     and apply rightChild and its weight to the others.
            int half = parent.childCount() / 2;  //  even numbered children always split evenly
            context = (DecodeContext) parent.getGraph();
            int i = 0;
            Edge childEdge = parent.firstOutEdge();
            while (childEdge != null) {
                Node2 child = childEdge.target();
                if (i < half) {
                    applyNode(child, leftChild);
                    // applyToChildren skips the child itself, so the child keeps its layouter mark
                    // and only its descendants carry the weight.
                    applyToChildren(child, leftWe);
                    if (debugging) {
                        applyNode(child, rightChild);
                        applyToChildren(child, rightWe);
                    }
                } else {
                    applyNode(child, rightChild);
                    applyToChildren(child, rightWe);
                }
                ++i;
                childEdge = childEdge.nextOutEdge();
                if (debugging) {
                    break;
                }
            }

        }
    };

    /**
     * Set by begin and cleared at the end of process, but only when layout returns normally.
     */
    protected DecodeContext context;

    protected Block block;

    /**
     * Created by setUp; every apply method writes into it, so those methods fail before setUp has
     * run.
     */
    protected NodeMarks marks;

    protected void applyNode(Node2 node, Decoder annot) {
        marks.set(node, annot);
    }

    /**
     * Marks node first, then walks its out edges depth-first, so every node reachable from node
     * gets the same decoder.
     */
    protected void applyToSubtree(Node2 node, Decoder annot) {
        applyNode(node, annot);
        applyToChildren(node, annot);
    }

    /**
     * Marks all nodes below node but not node itself; with Job.debugging set, only the first child
     * at each level is followed.
     */
    protected void applyToChildren(Node2 node, Decoder annot) {
        boolean debugging = Job.debugging;
        Edge childEdge = node.firstOutEdge();
        while (childEdge != null) {
            applyToSubtree(childEdge.target(), annot);
            childEdge = childEdge.nextOutEdge();
            if (debugging) {
                break;
            }
        }
    }

    /** Sets up the rewriter for the given block and context, runs the block
     *  on the context and removes the added annotations again.
     */
    public final void process(Block b, DecodeContext ctx) {
        // On an empty graph begin skips setUp, yet layout and stripping still run;
        // stripAnnotations tolerates the missing lookups.
        begin(b, ctx);
        try {
            b.layout(context);
        }finally {
            stripAnnotations(context);            
        }

        // If layout throws, the annotations are still stripped, but the exception propagates
        // before these fields are cleared.
        context = null;
        block = null;
    }

    /**
     * The block reads decoders through the decoder key and values through the value key during
     * layout, so both must be registered before process calls layout.
     */
    protected void setUp() {
        marks = context.createNodeMarks();
        context.addLookup(Block.DECODER_KEY, marks);
        context.addLookup(Block.VALUE_KEY, new ValueFunction());
    }

    // Maps a node to the value of the decoder assigned to it.
    class ValueFunction extends LayoutFilter {

        /**
         * Reads owner.marks on each call, so the function sees whatever mark map the latest setUp
         * created.
         */
        private final TreeRewriter owner = TreeRewriter.this;

        /**
         * Terminal is tested before Literal, so a decoder that is both yields getValue(). An
         * unmarked node or any other decoder type yields null.
         */
        public Object get(Object graph) {
            Decoder dec = (Decoder) owner.marks.get(graph);
            if (dec instanceof Terminal) {
                return ((Terminal) dec).getValue();
            } else {
                if (dec instanceof Literal) {
                    return ((Literal) dec).getData();
                } else {
                    return null;
                }
            }
        }
    }

    public void begin(Block b, DecodeContext ctx) {
        context = ctx;
        block = b;
        // For a graph with no nodes, neither marks nor lookups are created.
        if( ctx.nodeCount() == 0 ) {
            return;   // empty graph
        }
        setUp();
    }

    /** Removes the annotations added by setUp from the graph.
     */
    public static void stripAnnotations( GraphObject graph) {
        // The mark map is disposed only when the lookup is a NodeMarks, but both keys are removed
        // in every case.
        DataLookup o = graph.getLookup(Block.DECODER_KEY);
        if( o != null && o instanceof NodeMarks ){
            graph.disposeNodeMarks((NodeMarks)o);  
        }     
        graph.removeLookup(Block.DECODER_KEY);
        graph.removeLookup(Block.VALUE_KEY);
    }

}
