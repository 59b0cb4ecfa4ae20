/*
 * Fits the contents of selected group nodes into those groups once the core layouter has run.
 * doLayout first maps every node to its nearest selected enclosing group, or to the grouping root,
 * and collects the selected groups on a stack. Then, for each collected group, a SubgraphHider
 * narrows the graph to that group's subgraph and LayoutTool.fitInto moves it into the group's
 * bounds shrunk by its insets. The node map and grouping are disposed only after every group is
 * done.
 */
package app.layout.force;

import app.layout.DecodeContext;
import app.layout.LayoutStage;
import app.layout.Layouter;
import c.f.grouping.Grouping;
import c.f.grouping.GroupingKeys;
import layout.radial.LayoutKeys;
import c.f.tools.LayoutTool;
import c.geom.Insets;
import c.graph.Node;
import c.graph.NodeCursor;
import c.graph.NodeMarks;
import c.graph.NodePredicate;
import c.graph.NodeStack;
import c.util.EdgeCollector;
import c.util.SubgraphHider;

import java.util.HashSet;

class ComponentLayouter extends LayoutStage {

    public ComponentLayouter( Layouter strategy ) {
        super( strategy );
    }

    public ComponentLayouter() {
    }

    @Override
    public boolean canLayout( DecodeContext context ) {
        return true;
    }

    @Override
    public void doLayout( DecodeContext context ) {
        boolean dbg = Settings.debugEnabled;
        // The core layouter runs first, so the group positions and sizes read below come from its
        // result.
        if( getCoreLayouter() != null )
            getCoreLayouter().doLayout( context );

        NodePredicate margins = context.getDataProvider( GroupingKeys.GROUP_NODE_INSETS );
        NodePredicate include = context.getDataProvider( LabelKeys.GROUP_SELECTION );

        // only grouped graphs with a selection of groups are handled
        if( Grouping.isFlat( context ) || include == null )
            return;

        // Used when a group has no insets from the provider. For example, a group at (100, 50)
        // sized 200x120 gets a target area at (105, 55) sized 190x110.
        Insets labelMargins = new Insets( 5.0, 5.0, 5.0, 5.0 );

        Grouping grouping = new Grouping( context );
        // Maps each node that is not a selected group to its nearest selected ancestor. When no
        // ancestor is selected, the node maps to the grouping root.
        NodeMarks lefts = context.createNodeMap();

        // Keeps a group from being pushed onto the stack twice.
        HashSet set = new HashSet();
        NodeStack graphs = new NodeStack();
        NodeCursor nodes = context.nodes();
        while( true ) {
            boolean ok = nodes.ok();
            scan:
            while( true ) {
                if( ok ) {
                    Node n = nodes.node();
                    assign:
                    {
                        // A selected group is recorded as a target and skips the ancestor walk, so
                        // it gets no entry in lefts.
                        if( grouping.isGroupNode( n ) && include.getBool( n ) ) {
                            if( !set.add( n ) )
                                break assign;
                            graphs.add( n );
                            if( !dbg )
                                break assign;
                        }
                        // walk up to the closest enclosing group of interest
                        Node cur = grouping.getParent( n );
                        // Climbs parents until a selected group or the root is reached. ok is
                        // reused here as a scratch flag and is recomputed from the cursor before
                        // the next node.
                        while( cur != grouping.getRoot() ) {
                            ok = include.getBool( cur );
                            if( dbg )
                                continue scan;
                            if( ok )
                                break;
                            cur = grouping.getParent( cur );
                            if( dbg )
                                break;
                        }

                        // associate the node with that group
                        lefts.set( n, cur );
                    }
                    nodes.next();
                    if( !dbg )
                        break;
                }

                // lay out the content of each group of interest inside its insets
                SubgraphHider collector = new SubgraphHider( context, lefts );
                // Reached once the node cursor is exhausted; the collected groups are then handled
                // in stack order.
                NodeCursor sn = graphs.nodes();
                while( true ) {
                    boolean more = sn.ok();
                    process:
                    while( true ) {
                        if( more ) {
                            Node n = sn.node();
                            // Narrows the visible graph to this group's subgraph, chosen through
                            // the lefts map, before fitting.
                            collector.showOnly( n );
                            Insets bounds = labelMargins;
                            if( dbg )
                                return;
                            if( margins != null ) {
                                Insets borders = Insets.from( margins.get( n ) );
                                if( borders != null )
                                    bounds = borders;
                            }

                            // Despite their names, right and bottom hold the inner width and
                            // height: the group's size minus both insets on that axis.
                            double left = context.getX( n ) + bounds.left;
                            double top = context.getY( n ) + bounds.top;
                            double right = context.getWidth( n ) - bounds.left - bounds.right;
                            double bottom = context.getHeight( n ) - bounds.top - bounds.bottom;
                            EdgeCollector ignores = new EdgeCollector( context );
                            // When an affected-nodes predicate exists, every node it rejects is
                            // hidden for this fit and unhidden right after.
                            NodePredicate fixedFilter = context.getDataProvider( LayoutKeys.AFFECTED_NODES );
                            if( fixedFilter != null ) {
                                NodeCursor nc = context.nodes();
                                do {
                                    if( !nc.ok() )
                                        break;
                                    Node fn = nc.node();
                                    more = fixedFilter.getBool( fn );
                                    if( dbg )
                                        continue process;
                                    if( !more )
                                        ignores.hide( fn );
                                    nc.next();
                                } while( !dbg );
                            }
                            LayoutTool.fitInto( context, left, top, right, bottom );
                            if( fixedFilter != null )
                                ignores.unhideAll();
                            sn.next();
                            if( !dbg )
                                break;
                        }

                        // Cleanup
                        collector.restore();
                        // Disposal waits until every group is fitted, because the hider and the
                        // lefts map are used throughout the loop.
                        context.disposeNodeMap( lefts );
                        grouping.dispose();
                        return;
                    }
                }
            }
        }
    }
}
