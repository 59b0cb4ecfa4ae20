/*
 * Lays out genealogy graphs whose nodes a FAMILY_TYPE_KEY provider marks as individuals or family
 * nodes. doLayoutCore checks that provider, hides any grouping the graph already has, and
 * collectFamilies splits the graph into clusters of partners joined by their family nodes,
 * inserting one group node per cluster. FamilyStage arranges the members of each cluster:
 * individuals in a row, with family nodes in the row or on levels below it. The core layouter,
 * wrapped by PortOffsetStage and FamilyDecorator, places the clusters and may run twice. The
 * per-run maps live in instance fields: cleanUp releases them, inserted nodes are removed, hidden
 * elements are restored, and edges between group and normal nodes are rerouted.
 */
package layout.genealogy;

import graph.base.Config;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeList;
import graph.base.EdgeMarks;
import graph.base.GraphException;
import graph.base.NodeCursor;
import graph.base.NodeMarks;
import graph.base.NodePredicate;
import graph.base.NodeStack;
import graph.base.Node2;
import graph.base.Tracker;
import graph.geom.Bounds;
import graph.geom.Point2;
import graph.geom.Rectangle2;
import graph.layout.AbstractLayouter;
import graph.layout.ComponentLayouter;
import graph.layout.DecodeContext;
import graph.layout.EdgeLayout;
import graph.layout.FrameFlags;
import graph.layout.Layouter;
import graph.layout.LayouterWrapper;
import graph.layout.LayoutOptions;
import graph.layout.LayouterStack;
import graph.layout.LayoutKeys;
import graph.layout.NodeBox;
import graph.layout.grouping.FamilyIndex;
import graph.layout.grouping.GraphKeys;
import graph.layout.grouping.LayouterSwitch;
import graph.layout.hierarchic.HierarchicLayouter;
import graph.layout.hierarchic.incremental.ConstraintOptions;
import layout.hierarchic.constraints.SequenceConstraintFactory;
import graph.layout.hierarchic.incremental.SpacingConstraints;
import layout.hierarchic.constraints.ThreeStateOption;
import graph.util.EdgeCollector;
import graph.util.FlagArrayFactory;
import graph.util.ListSorter;
import graph.layout.route.RouteKeys;
import graph.layout.route.RouteLayouter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A layout algorithm for family trees.
 * <br>
 * Each node is marked as an individual or as a family node through a
 * node data provider that is registered with the {@link #FAMILY_TYPE_KEY} key.
 * Its values should be the {@link #FAMILY}, {@link #MALE} or
 * {@link #FEMALE} constants.
 * <br>
 * Individuals and the family nodes that connect them are combined into
 * groups which are arranged by the core layouter, see
 * {@link #setCoreLayouter(Layouter)}.
 */
public class FamilyTreeLayouter extends AbstractLayouter
{

  /**
   * Key of the data provider that tells the family type of each node.
   * The associated data provider should return one of the values {@link #MALE},
   * {@link #FEMALE} or {@link #FAMILY}.
   */
  public static final String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";

  /**
   * Family type value: family node
   * @see #FAMILY_TYPE_KEY
   */
  public static final String FAMILY = "FAMILY";

  /**
   * Family type value: male
   * @see #FAMILY_TYPE_KEY
   */
  public static final String MALE = "MALE";

  /**
   * Family type value: female
   * @see #FAMILY_TYPE_KEY
   */
  public static final String FEMALE = "FEMALE";

  /**
   * Alignment option: alignment value 0.0 of the core layouter.
   */
  public static final int ALIGN_START = -1;

  /**
   * Alignment option: alignment value 0.5 of the core layouter.
   */
  public static final int ALIGN_CENTER = 0;

  /**
   * Alignment option: alignment value 1.0 of the core layouter.
   */
  public static final int ALIGN_END = ALIGN_START + 2 * (ALIGN_CENTER - ALIGN_START);

  /**
   * Layout mode value, see {@link #setMode(int)}.
   */
  public static final int MODE_DEFAULT = 0;

  /**
   * Layout mode value, see {@link #setMode(int)}.
   */
  public static final int MODE_FIRST = 1;

  /**
   * Layout mode value, see {@link #setMode(int)}.
   */
  public static final int MODE_SECOND = 2;

  /**
   * Layout mode value, see {@link #setMode(int)}.
   */
  public static final int MODE_THIRD = 3;

  /**
   * Layout mode value, see {@link #setMode(int)}.
   */
  public static final int MODE_FOURTH = 4;

  /**
   * Group id of the family node for each edge that leaves a family node.
   */
  private EdgeMarks xMap;

  /**
   * Group id of the family node for the first edge into each child group.
   */
  private EdgeMarks yMap;

  /**
   * Source port constraints of the edges.
   */
  private EdgeMarks leftEdgeMap;

  /**
   * Target port constraints of the edges.
   */
  private EdgeMarks rightEdgeMap;

  /**
   * The layouter for the members of each family group.
   */
  private NodeMarks layouterMap;

  /**
   * The id of each node.
   */
  private NodeMarks labelMap;

  /**
   * The id of the group that a node belongs to.
   */
  private NodeMarks groupLabelMap;

  /**
   * Marks the inserted group nodes.
   */
  private NodeMarks flagMap;

  /**
   * The insets of the groups.
   */
  private NodeMarks boundsMap;

  /**
   * Holds the number of in-edges for each family node.
   */
  private NodeMarks inEdgeCounts;

  /**
   * Holds the number of out-edges for each family node.
   */
  private NodeMarks outEdgeCounts;

  /**
   * Stays null until getCoreLayouter first needs a layouter, unless setCoreLayouter supplied one.
   */
  private Layouter coreLayouter;
  /**
   * Together with MODE_DEFAULT, this decides in needsCoreLayout whether FamilyDecorator runs its
   * two-pass layout.
   */
  private boolean compactMode = true;
  /**
   * Used by FamilyStage as the minimum width of the row slot given to a family node.
   */
  private double familyDistance = 30;
  /**
   * Vertical gap that FamilyStage leaves between the individuals' row and the family levels below
   * it, and between those levels.
   */
  private double siblingDistance = 10;
  /**
   * Read only by FamilyStage, for groups that hold exactly two nodes.
   */
  private boolean balanceChildren = true;
  /**
   * When true, FamilyStage moves every family node below the row instead of keeping some in line.
   */
  private boolean layoutAllFamilies = false;
  /**
   * One of ALIGN_START (-1), ALIGN_CENTER (0) or ALIGN_END, which works out to -1 + 2 * (0 - (-1))
   * = 1.
   */
  private int alignment = ALIGN_CENTER;

  /**
   * Starts as MODE_DEFAULT. setMode accepts only the five MODE constants.
   */
  private int mode = 0;

  /**
   * Sequence constraints of the core layouter, only used when the mode is not {@link #MODE_DEFAULT}.
   */
  private SequenceConstraintFactory edgeRouter = null;

  /**
   * Flag that indicates if a certain node was visited already.
   */
  private boolean[] visitedNodes;

  /**
   * A list of node groups that build a family.
   * Each group is represented as a NodeStack.
   */
  private ArrayList familyGroups;

  /**
   * The group nodes inserted for the family groups, one for each entry of familyGroups.
   */
  private NodeStack rootNodes;

  public static boolean debugSwitch;

  public FamilyTreeLayouter()
  {
    boolean flag = debugSwitch;
    setStageEnabled(false);
    ((LayoutOptions) getLayoutStage()).setStyle(0xC);
    // Left null so that getCoreLayouter can build the default hierarchic layouter lazily, using
    // whatever alignment is current at that moment.
    coreLayouter = null;
    if (Tracker.counter != 0) {
      debugSwitch = !flag;
    }
  }

  /**
   * Returns the layouter that realizes the core layout of the family groups.
   * If none was set, a HierarchicLayouter is created on first use.
   * @return the layouter responsible for the core layouting
   * @see #setCoreLayouter(Layouter)
   */
  public Layouter getCoreLayouter()
  {
    // Only the default layouter gets the settings below. A layouter given to setCoreLayouter keeps
    // its own spacing and alignment.
    if (coreLayouter == null) {
      HierarchicLayouter hierarchicLayouter = new HierarchicLayouter();
      ConstraintOptions opts = hierarchicLayouter.getConstraintOptions();
      opts.setThreeStateOption(new ThreeStateOption((byte)0));

      // Fixed spacing for the default layouter: 60 between layers and 20 between nodes.
      opts.setLayerDistance(60.0d);
      opts.setNodeDistance(20.0d);

      SpacingConstraints sc = hierarchicLayouter.getSpacingConstraints();
      // Uses the same mapping as setAlignment. For example, ALIGN_END (value 1) becomes an
      // alignment of 1.0.
      switch (alignment) {
        case ALIGN_START:
          sc.setAlignment(0.0d);
          break;
        case ALIGN_CENTER:
          sc.setAlignment(0.5d);
          break;
        case ALIGN_END:
          sc.setAlignment(1.0d);
          break;
      }
      // Cached, so later calls return the same instance. From then on, only setAlignment changes
      // its alignment.
      coreLayouter = hierarchicLayouter;
    }
    return coreLayouter;
  }

  private boolean needsCoreLayout()
  {
    // Calling getCoreLayouter here can create the default layouter as a side effect.
    if (compactMode && (mode == MODE_DEFAULT))
    {
      Layouter layouter = getCoreLayouter();
      // Unwraps a single LayouterWrapper level. A wrapper inside a wrapper is not looked through,
      // so this method returns false for it.
      if ((layouter instanceof LayouterWrapper)) {
        layouter = ((LayouterWrapper)layouter).getLayouter();
      }
      // Only a hierarchic core gets the two-pass treatment in FamilyDecorator and has its ports
      // recorded by PortOffsetStage.
      return layouter instanceof HierarchicLayouter;
    }

    return false;
  }

  /**
   * Sets the layouter responsible for the core layouting.
   * @see #getCoreLayouter()
   **/
  public void setCoreLayouter(Layouter layouter)
  {
    // No alignment is applied to a layouter set here. setAlignment later pushes its value only if
    // the layouter is a HierarchicLayouter.
    coreLayouter = layouter;
  }

  /**
   * Sets the horizontal space reserved for a family node.
   * Negative values are rejected.
   * @see #setSiblingDistance(double)
   */
  public void setFamilyDistance(double familyDistance)
  {
    // The check runs before the assignment, so a rejected value leaves the previous distance in
    // place.
    if (familyDistance < 0.0D) {
      throw new IllegalArgumentException();
    }
    this.familyDistance = familyDistance;
  }

  public double getFamilyDistance()
  {
    return familyDistance;
  }

  /**
   * Sets the vertical distance between the individuals and the family nodes below them.
   * Negative values are rejected.
   * @see #setFamilyDistance(double)
   */
  public void setSiblingDistance(double siblingDistance)
  {
    // The check runs before the assignment, so a rejected value leaves the previous distance in
    // place.
    if (siblingDistance < 0.0D) {
      throw new IllegalArgumentException();
    }

    this.siblingDistance = siblingDistance;
  }

  public double getSiblingDistance()
  {
    return siblingDistance;
  }

  /**
   * Sets whether a group of one individual and one family node gets a compact arrangement
   * with the family node directly below the individual.
   * @see #isBalanceChildren()
   */
  public void setBalanceChildren(boolean balanceChildren)
  {
    this.balanceChildren = balanceChildren;
  }

  /**
   * Returns whether a group of one individual and one family node gets a compact arrangement.
   * @see #setBalanceChildren(boolean)
   */
  public boolean isBalanceChildren()
  {
    return balanceChildren;
  }

  /**
   * Sets whether every family node of a group is placed on a level below the individuals.
   * Otherwise family nodes whose parents are close by stay in line with the individuals.
   */
  public void setLayoutAllFamilies(boolean layoutAllFamilies)
  {
    this.layoutAllFamilies = layoutAllFamilies;
  }

  /**
   * Returns whether every family node of a group is placed on a level below the individuals.
   * @see #setLayoutAllFamilies(boolean)
   */
  public boolean isLayoutAllFamilies()
  {
    return layoutAllFamilies;
  }

  /**
   * Returns the alignment policy.
   */
  public int getAlignment()
  {
    return alignment;
  }

  /**
   * Sets the alignment policy.
   *
   * Only the values {@link #ALIGN_START}, {@link #ALIGN_CENTER}, and
   * {@link #ALIGN_END} are valid.
   */
  public void setAlignment(int alignment)
  {
    double offset;
    // Validates and converts the value first, so an unknown alignment throws before anything
    // changes. For example, ALIGN_START maps to 0.0.
    switch (alignment) {
      case ALIGN_START:
        offset = 0.0D; break;
      case ALIGN_CENTER:
        offset = 0.5D; break;
      case ALIGN_END:
        offset = 1.0D; break;
      default:
        throw new IllegalArgumentException("Unknown alignment.");
    }

    // If no core layouter exists yet, nothing is pushed here; getCoreLayouter applies the stored
    // alignment when it creates the default one.
    if ((coreLayouter != null) && ((coreLayouter instanceof HierarchicLayouter)))
    {
      ((HierarchicLayouter)coreLayouter).getSpacingConstraints().setAlignment(offset);
    }

    this.alignment = alignment;
  }

  public void setEdgeLabeling(boolean withEdgeLabeling)
  {
    super.setEdgeLabeling(withEdgeLabeling);
  }

  public void setFromScratch(boolean fromScratch)
  {
    super.setFromScratch(fromScratch);
  }

  /**
   * Returns true if the given graph conforms to the required structure.
   * The family type data provider has to be registered, the parents of
   * an individual have to be family nodes, and a family node may have
   * at most two parents, which have to be individuals.
   *
   * @return true if the given graph has the required structure
   */
  public boolean canLayoutCore(final DecodeContext context)
  {
    // Without the type provider no node can be classified, so the graph is rejected at once.
    final NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
    if (personType == null) {
      return false;
    }

    // Checks every node against the structural rules and returns false at the first violation.
    final NodeCursor nodes = context.nodes();
    while (nodes.ok()) {
      final Node2 node = nodes.node();
      final NodeCursor parent = node.predecessors();
      // A node counts as a family node only if its provider value equals FAMILY. Any other value,
      // including null, counts as an individual.
      final boolean nodeType = FAMILY.equals(personType.get(node));
      if (FamilyTreeLayouter.debugSwitch) return nodeType;
      if (nodeType) {
        // A family node with three or more predecessors is rejected before its parents' types are
        // checked.
        if (parent.size() > 2)
          return false;
        // the parents of a family node have to be individuals
        while (parent.ok()) {
          if (FAMILY.equals(personType.get(parent.node()))) {
            return false;
          }
          parent.next();
        }
      } else {
        // a node with a parent has to be a family node
        while (parent.ok()) {
          if (!FAMILY.equals(personType.get(parent.node()))) {
            return false;
          }
          parent.next();
          if (FamilyTreeLayouter.debugSwitch) break;
        }
      }
      nodes.next();
      if (FamilyTreeLayouter.debugSwitch) break;
    }
    return true;
  }

  /**
   * Returns the mode of this FamilyTreeLayouter instance.
   * @see #setMode(int)
   * @see #MODE_DEFAULT
   * @see #MODE_FIRST
   * @see #MODE_SECOND
   * @see #MODE_THIRD
   * @see #MODE_FOURTH
   */
  public int getMode()
  {
    return this.mode;
  }

  /**
   * Sets the mode that determines how the families of an individual are ordered.
   * The possible values are {@link #MODE_DEFAULT}, {@link #MODE_FIRST},
   * {@link #MODE_SECOND}, {@link #MODE_THIRD} and {@link #MODE_FOURTH}.
   * @see #getMode()
   */
  public void setMode(int mode)
  {
    // Any value other than the five constants throws and leaves the current mode unchanged.
    switch (mode) {
      case MODE_THIRD:
      case MODE_FOURTH:
      case MODE_DEFAULT:
      case MODE_FIRST:
      case MODE_SECOND:
        this.mode = mode;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  private void collectInEdgeCounts(DecodeContext context)
  {
    // Records in-degrees of family nodes only. FamilyStage's comparator captures this map when it
    // is constructed, so this call must come before new FamilyStage() in doLayoutCore.
    inEdgeCounts = FlagArrayFactory.createNodeMap();
    NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
    if (personType != null) {
      NodeCursor nodes = context.nodes();
      while (nodes.ok()) {
        final Node2 node = nodes.node();
        if (FAMILY.equals(personType.get(node))) {
          // For example, a family node with two parents stores 2. Individuals get no entry here.
          inEdgeCounts.setInt(node, node.inDegree());
        }
        nodes.next();
        if (FamilyTreeLayouter.debugSwitch)
          break;
      }
    }
  }

  private void collectOutEdgeCounts(DecodeContext context)
  {
    // Records out-degrees of family nodes. FamilyStage's two-node shortcut compares these values
    // with 2.
    outEdgeCounts = FlagArrayFactory.createNodeMap();
    NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
    if (personType != null) {
      NodeCursor nodes = context.nodes();
      while (nodes.ok()) {
        final Node2 node = nodes.node();
        if (FAMILY.equals(personType.get(node))) {
          // For example, a family with three children stores 3, so the shortcut in
          // FamilyStage.doLayout does not apply to its group.
          outEdgeCounts.setInt(node, node.outDegree());
        }
        nodes.next();
        if (FamilyTreeLayouter.debugSwitch)
          break;
      }
    }
  }

  protected void doLayoutCore(DecodeContext context)
  {
    // This check runs before any map is created or any provider is removed, so a failure here
    // leaves the graph untouched.
    if (context.getDataProvider(FAMILY_TYPE_KEY) == null) {
      throw new IllegalStateException("DataProvider y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE is not registered to the graph.");
    }

    // Hides group nodes. A second collector, linkCollector, hides only the edges that cross the
    // grouping, so the two sets can be restored at different points near the end of this method.
    final EdgeCollector edgeCollector = new EdgeCollector(context);

    // The graph's existing grouping data. Each provider is removed below and put back in the
    // finally block, because collectFamilies registers its own providers under the same keys.
    final NodePredicate typeProvider = context.getDataProvider(GraphKeys.GROUP_KEY);
    NodePredicate groupProvider = context.getDataProvider(GraphKeys.PARENT_KEY);
    NodePredicate labelProvider = context.getDataProvider(GraphKeys.NODE_ID_KEY);
    NodePredicate boundsProvider = context.getDataProvider(GraphKeys.INSETS_KEY);

    EdgeCollector linkCollector = new EdgeCollector(context);

    // Marks the edges hidden by linkCollector. It stays null when there are none, which skips the
    // final routing step.
    EdgeMarks busDescriptorMap = null;

    // Replacement grouping data (group flag, parent id, node id and insets) for the original group
    // nodes and the inserted group nodes. The stage below installs these maps only while the core
    // layouter runs.
    final NodeMarks targetMap = FlagArrayFactory.createNodeMap();
    final NodeMarks labelPortsMap = FlagArrayFactory.createNodeMap();
    final NodeMarks buddyMap1 = FlagArrayFactory.createNodeMap();
    final NodeMarks buddyMap2 = FlagArrayFactory.createNodeMap();

    // Maps each original group node's id to the node itself, so the parent chain of any group can
    // be walked through its ids.
    Config configMap = FlagArrayFactory.createMap();
    NodeStack temporaryNodes = null;

    // Both edge counts are taken before any group node is inserted, so the counts cover only the
    // input graph.
    collectInEdgeCounts(context);
    collectOutEdgeCounts(context);

    // This whole block runs only when the graph arrives with grouping. Otherwise the replacement
    // maps stay unused and the core sees only the family groups.
    if (typeProvider != null) {
      busDescriptorMap = context.createEdgeMap();

      // edges between group nodes and normal nodes are hidden and routed afterwards
      boolean hasLabeledEdge = false;
      for (EdgeCursor ec = context.edges(); ec.ok(); ) {
        Edge edge = ec.edge();
        // An edge counts as crossing when exactly one end is a group node. For example, an edge
        // from a group node to an ordinary node is marked true and hidden.
        if (typeProvider.getBool(edge.source()) != typeProvider.getBool(edge.target())) {
          busDescriptorMap.setBool(edge, true);
          linkCollector.hideEdge(edge);
          hasLabeledEdge = true;
        }
        else {
          busDescriptorMap.setBool(edge, false);
        }
        ec.next();
        if (FamilyTreeLayouter.debugSwitch) {
          break;
        }
      }
      // No crossing edge was found, so the map is released at once and set to null, which skips
      // the routing step after the layout.
      if (!hasLabeledEdge) {
        context.disposeEdgeMap(busDescriptorMap);
        busDescriptorMap = null;
      }

      // hide the existing group nodes and remember their group data
      for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
        Node2 node = nc.node();
        if (typeProvider.getBool(node)) {
          configMap.put(labelProvider.get(node), node);
          edgeCollector.hideNode(node);
          targetMap.setBool(node, true);
          labelPortsMap.set(node, groupProvider.get(node));
          buddyMap1.set(node, labelProvider.get(node));
          buddyMap2.set(node, boundsProvider.get(node));
        }
      }

      // The originals must be gone before prepareFamilies registers providers under these keys.
      // The finally block below adds them back.
      if (typeProvider != null) {
        context.removeDataProvider(GraphKeys.GROUP_KEY);
      }
      if (groupProvider != null) {
        context.removeDataProvider(GraphKeys.PARENT_KEY);
      }
      if (labelProvider != null) {
        context.removeDataProvider(GraphKeys.NODE_ID_KEY);
      }
      if (boundsProvider != null) {
        context.removeDataProvider(GraphKeys.INSETS_KEY);
      }
    }

    // Created only after collectInEdgeCounts, because its comparator holds a reference to the
    // inEdgeCounts map that exists at this moment.
    FamilyStage familyStage = new FamilyStage();

    // Inserts the family group nodes and registers the grouping and port providers that the core
    // and FamilyStage read.
    prepareFamilies(context, familyStage);
    if (typeProvider != null)
    {
      // Built after prepareFamilies, so the graph it is created from already contains the inserted
      // family group nodes.
      FamilyIndex familyIndex = new FamilyIndex(context);

      NodeCursor nc = context.nodes();
      while (nc.ok()) {
        final Node2 node = nc.node();
        // An inserted family group must be nested inside one of the original groups. The code
        // below picks that parent from the original groups of its members.
        if (familyIndex.isGroupNode(node)) {
          ArrayList members = new ArrayList();
          targetMap.setBool(node, false);
          // one child for each distinct parent group
          Iterator it = familyIndex.getChildren(node).iterator();
          while (it.hasNext()) {
            Node2 child = (Node2) it.next();
            Object value = groupProvider.get(child);
            if (value == null) {
              continue;
            }
            for (int i = 0; i < members.size(); i++) {
              // Parent ids are compared by reference, not by equals.
              if (value == groupProvider.get(members.get(i))) {
                value = null;
                break;
              }
            }
            if (value != null) {
              members.add(child);
            }
          }

          // No member had an original parent, so the group inherits the (absent) parent and the id
          // of its first member.
          if (members.size() == 0) {
            Node2 parent = familyIndex.getChildren(node).firstNode();
            labelPortsMap.set(node, groupProvider.get(parent));

            buddyMap1.set(node, labelProvider.get(parent));
          }
          else {
            labelPortsMap.set(node, groupProvider.get(members.get(0)));
            buddyMap1.set(node, labelProvider.get(members.get(0)));
            // With several candidates, a member is dropped when its group is the parent of another
            // candidate's group. This keeps the more deeply nested groups.
            if (members.size() > 1) {
              for (int i = 0; i < members.size(); i++) {
                Node2 group = (Node2) configMap.get(groupProvider.get(members.get(i)));
                for (int j = 0; j < members.size(); j++) {
                  if (labelProvider.get((Node2) configMap.get(groupProvider.get(members.get(j)))).equals(groupProvider.get(group))) {
                    members.remove(j);
                  }
                }
              }
              labelPortsMap.set(node, groupProvider.get(members.get(0)));
              buddyMap1.set(node, labelProvider.get(members.get(0)));
              // The members still lie in sibling branches. The loop below walks both parent chains
              // until it finds two groups that share a parent; for example, members in G1 and G2,
              // both inside G0, end up as G1 and G2, and both are reparented to a new common node
              // that sits inside G0.
              if (members.size() != 1) {
                // the members lie in different groups: insert a common group node
                if (temporaryNodes == null) {
                  temporaryNodes = new NodeStack();
                }
                // Recorded so that the node can be removed once the layout has finished.
                Node2 commonNode = context.createNode();
                temporaryNodes.add(commonNode);
                targetMap.setBool(commonNode, true);
                // The common node uses itself as its id, which is why the members' parent entries
                // can point at the node object.
                buddyMap1.set(commonNode, commonNode);
                for (int i = 1; i < members.size(); i++) {
                  Node2 ancestor = (Node2) members.get(0);
                  boolean found = false;
                  while (ancestor != null) {
                    Node2 ancestorParent = (Node2) configMap.get(groupProvider.get(ancestor));
                    Node2 current = (Node2) members.get(i);
                    while (current != null) {
                      Node2 currentParent = (Node2) configMap.get(groupProvider.get(current));
                      if (currentParent == ancestorParent) {
                        if (members.get(0) != ancestor) {
                          for (int j = 0; j < i; j++) {
                            members.set(j, ancestor);
                          }
                        }
                        members.set(i, current);
                        found = true;
                        break;
                      }
                      current = currentParent;
                    }
                    if (found) {
                      break;
                    }
                    for (int j = 0; j < i; j++) {
                      members.set(j, ancestor);
                    }
                    ancestor = ancestorParent;
                  }
                }
                for (int i = 0; i < members.size(); i++) {
                  labelPortsMap.set(members.get(i), commonNode);
                }
                labelPortsMap.set(commonNode, groupProvider.get(members.get(0)));
                // Hidden like the original group nodes, so the core sees it only while the stage
                // below has unhidden everything.
                edgeCollector.hideNode(commonNode);
              }
            }
          }
        }
        else {
          // An ordinary node keeps its original parent id and node id and is not treated as a
          // group.
          targetMap.setBool(node, false);
          labelPortsMap.set(node, groupProvider.get(node));
          buddyMap1.set(node, labelProvider.get(node));
        }

        nc.next();
      }
      familyIndex.dispose();
    }

    // Wraps the core layouter so that the source ports it produces are recorded, which
    // mirrorGroups needs later.
    PortOffsetStage portStage = new PortOffsetStage(getCoreLayouter());

    // restores the hidden group nodes while the core layouter runs
    ComponentLayouter component = new ComponentLayouter(portStage) {
      // Always accepts the graph, so the decorator chain never skips it because of structure.
      public boolean canLayout(DecodeContext graph) {
        return true;
      }

      public void doLayout(DecodeContext graph) {
        // Takes a snapshot of the hidden nodes before unhiding, so that exactly the same set can
        // be hidden again after the core run.
        NodeStack hidden = new NodeStack(edgeCollector.hiddenNodes());
        edgeCollector.unhideAll();
        // The replacement grouping maps are visible only during the core run. Without an original
        // grouping, the providers registered by collectFamilies remain in effect.
        if (typeProvider != null) {
          graph.addDataProvider(GraphKeys.GROUP_KEY, targetMap);
          graph.addDataProvider(GraphKeys.PARENT_KEY, labelPortsMap);
          graph.addDataProvider(GraphKeys.NODE_ID_KEY, buddyMap1);
          graph.addDataProvider(GraphKeys.INSETS_KEY, buddyMap2);
        }
        layoutCore(graph);
        // Hides the nodes again and removes all four grouping keys, whichever maps were behind
        // them.
        edgeCollector.hideNodes(hidden);
        graph.removeDataProvider(GraphKeys.GROUP_KEY);
        graph.removeDataProvider(GraphKeys.PARENT_KEY);
        graph.removeDataProvider(GraphKeys.NODE_ID_KEY);
        graph.removeDataProvider(GraphKeys.INSETS_KEY);
      }
    };

    LayouterStack layouters = new LayouterStack();
    layouters.setLayouter(component);
    LayouterSwitch decorator = new LayouterSwitch(layouters);
    // The switch is enabled only in the two-pass case that needsCoreLayout describes.
    decorator.setEnabled(needsCoreLayout());

    try {
      new FamilyDecorator(decorator, familyStage, portStage).doLayout(context);
    }
    finally {
      // cleanUp removes the providers registered under the grouping keys, so it must run before
      // the originals are added back; otherwise it would remove the restored originals.
      cleanUp(context);
      if (typeProvider != null) {
        context.addDataProvider(GraphKeys.GROUP_KEY, typeProvider);
      }
      if (groupProvider != null) {
        context.addDataProvider(GraphKeys.PARENT_KEY, groupProvider);
      }
      if (labelProvider != null) {
        context.addDataProvider(GraphKeys.NODE_ID_KEY, labelProvider);
      }
      if (boundsProvider != null) {
        context.addDataProvider(GraphKeys.INSETS_KEY, boundsProvider);
      }
    }

    // Original and common group nodes reappear before the temporary common nodes are deleted.
    edgeCollector.unhideAll();

    if (temporaryNodes != null) {
      for (int i = 0; i < temporaryNodes.size(); i++) {
        context.removeNode((Node2)temporaryNodes.get(i));
      }
    }
    // The crossing edges are restored before routing, since the router works only on the edges
    // marked in busDescriptorMap.
    linkCollector.unhideAll();

    // rootNodes runs parallel to familyGroups, with one inserted group node per family group, so
    // index i removes the group node of group i.
    if (familyGroups != null) {
      for (int i = 0; i < familyGroups.size(); i++) {
        context.removeNode((Node2)rootNodes.get(i));
      }
    }

    // Only the edges marked true during hiding are routed again, now that all nodes have their
    // final positions.
    if (busDescriptorMap != null) {
      context.addDataProvider(RouteKeys.SELECTED_EDGES_KEY, busDescriptorMap);
      RouteLayouter routeLayouterHandler = new RouteLayouter();
      routeLayouterHandler.setSelectionKey(RouteKeys.SELECTED_EDGES_KEY);
      try {
        routeLayouterHandler.doLayout(context);
      }
      finally {
        // The selection provider and the edge map are released even if routing throws.
        context.removeDataProvider(RouteKeys.SELECTED_EDGES_KEY);
        context.disposeEdgeMap(busDescriptorMap);
      }
    }
  }

  /**
   * Builds the family groups, gives each edge leaving a family node ports at the bottom of the
   * family and the top of the child, and assigns source and target edge-group ids. In modes other
   * than MODE_DEFAULT, it also adds sequence constraints between siblings.
   */
  private void prepareFamilies(final DecodeContext context, final Layouter familyStage) {
    NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);

    xMap = context.createEdgeMap();

    yMap = context.createEdgeMap();

    leftEdgeMap = context.createEdgeMap();

    rightEdgeMap = context.createEdgeMap();
    // Reads the field directly rather than calling getCoreLayouter, so constraints are created
    // only if a HierarchicLayouter is already stored and the mode is not MODE_DEFAULT.
    if (coreLayouter instanceof HierarchicLayouter) {
      if (mode != MODE_DEFAULT)
        edgeRouter = ((HierarchicLayouter) coreLayouter).createSequenceConstraints(context);
    }

    // Runs after the four edge maps exist, because orderComponents writes port data into
    // leftEdgeMap and rightEdgeMap. It also creates the groupLabelMap read below.
    collectFamilies(context, familyStage);

    for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
      Node2 family = nc.node();
      if (FAMILY.equals(context.getDataProvider(FAMILY_TYPE_KEY).get(family))) {
        // edges leave family nodes at the bottom and enter the children at the top
        Node2 firstChild = null;
        for (EdgeCursor ec = family.outEdges(); ec.ok(); ec.next()) {
          Node2 child = ec.edge().target();
          if (firstChild == null) {
            firstChild = child;
          }
          // The points are relative to node centers. For example, a family node 20 high gets a
          // source point of (0, 10), and a child 40 high gets a target point of (0, -20).
          context.setSourcePointRel(ec.edge(), new Point2(0.0, context.getNodeLayout(ec.edge().source()).getHeight() / 2.0));
          context.setTargetPointRel(ec.edge(), new Point2(0.0, -context.getNodeLayout(ec.edge().target()).getHeight() / 2.0));
          leftEdgeMap.set(ec.edge(), FrameFlags.create((byte) 2, true));
          rightEdgeMap.set(ec.edge(), FrameFlags.create((byte) 1, true));
          // The first child is the anchor, and every later sibling is constrained relative to it.
          // maleFirst is true in MODE_THIRD and MODE_FOURTH: in those modes a male child is
          // constrained with constrainBefore and any other child with constrainAfter, and the
          // other modes do the reverse.
          if (edgeRouter != null && firstChild != child) {
            boolean maleFirst = mode == MODE_FOURTH || mode == MODE_THIRD;
            if (maleFirst != MALE.equals(personType.get(child))) {
              edgeRouter.constrainAfter(firstChild, child);
            } else {
              edgeRouter.constrainBefore(firstChild, child);
            }
          }
        }

        ArrayList groups = new ArrayList();
        // The edge-group id depends on the family node's index. For example, the family with index
        // 7 uses "CG7".
        String groupId = "CG" + family.index();
        for (EdgeCursor ec = family.outEdges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          // Every out-edge of the family shares one source group id, so the core can bundle them
          // at the family node.
          xMap.set(edge, groupId);
          Object group = groupLabelMap.get(edge.target());
          // A target group id goes only to the first edge into each distinct child group, and to
          // every child that has no group. For example, two children in the same group give the id
          // to the first edge only.
          if (group == null || groups.indexOf(group) == -1) {
            yMap.set(edge, groupId);
            if (group != null) {
              groups.add(group);
            }
          }
        }
      }
    }

    // Registered here and removed by cleanUp.
    context.addDataProvider(LayoutKeys.SOURCE_GROUP_KEY, xMap);
    context.addDataProvider(LayoutKeys.TARGET_GROUP_KEY, yMap);
    context.addDataProvider(LayoutKeys.SOURCE_PORT_KEY, leftEdgeMap);
    context.addDataProvider(LayoutKeys.TARGET_PORT_KEY, rightEdgeMap);
  }

  /**
   * Partitions the nodes into groups of partners joined through their family nodes, splits groups
   * that contain parent and child, and creates one group node for each group of two or more nodes.
   * It then registers the grouping providers that the core and LayouterStack read.
   */
  private void collectFamilies(DecodeContext context, Layouter familyStage)
  {
    // Indexed by node.index(). Group nodes are created only after the traversal, so their indices
    // are never looked up in this array.
    visitedNodes = new boolean[context.nodeCount()];
    familyGroups = new ArrayList();
    ArrayList groupIds = new ArrayList();
    rootNodes = new NodeStack();
    labelMap = context.createNodeMap();
    groupLabelMap = context.createNodeMap();
    flagMap = context.createNodeMap();
    layouterMap = context.createNodeMap();
    boundsMap = context.createNodeMap();

    for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
      NodeStack childNodes = new NodeStack();
      Node2 node = nc.node();
      // Every node gets an id of the form "n" + index, for example "n12". Group nodes get their
      // "GN..." ids further down.
      labelMap.set(node, "n" + node.index());
      // The mutual recursion alternates from individuals to their families and from families to
      // their parents. A group therefore holds partners and their shared families, but not the
      // children. Nodes visited already yield an empty stack.
      if (FAMILY.equals(context.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
        collectParentNodes(node, childNodes);
      } else {
        collectChildNodes(node, childNodes);
      }

      ArrayList components = new ArrayList();
      components.add(childNodes);
      // The list starts with childNodes itself. orderComponents removes nodes from that stack and
      // adds split-off stacks after it.
      orderComponents(childNodes, components);
      for (int i = 0; i < components.size(); i++) {
        NodeStack group = (NodeStack) components.get(i);
        // A single node gets no group node. For example, members with indices 3 and 5 produce the
        // id "GN3/5/".
        if (group.size() > 1) {
          StringBuffer buffer = new StringBuffer("GN");
          for (int j = 0; j < group.size(); j++) {
            buffer.append(String.valueOf(((Node2) group.get(j)).index()));
            buffer.append('/');
          }
          groupIds.add(buffer.toString());
          familyGroups.add(group);
        }
      }
    }

    // one group node for each family group
    for (int i = 0; i < familyGroups.size(); i++) {
      // One Bounds object is shared by the group node and its members. FamilyStage later replaces
      // members' entries with new objects rather than changing this one.
      Bounds insets = new Bounds(0.0, 0.0, 0.0, 0.0);
      Node2 groupNode = context.createNode();
      NodeStack group = (NodeStack) familyGroups.get(i);
      rootNodes.add(groupNode);
      for (int j = 0; j < group.size(); j++) {
        Node2 member = (Node2) group.get(j);
        groupLabelMap.set(member, groupIds.get(i));
        // Every member is laid out by familyStage, through the LAYOUTER_KEY provider registered
        // below.
        layouterMap.set(member, familyStage);
        boundsMap.set(member, insets);
      }
      boundsMap.set(groupNode, insets);
      flagMap.setBool(groupNode, true);
      labelMap.set(groupNode, groupIds.get(i));
    }

    // These providers stay registered for the whole layout, and cleanUp removes them.
    context.addDataProvider(GraphKeys.NODE_ID_KEY, labelMap);
    context.addDataProvider(GraphKeys.PARENT_KEY, groupLabelMap);
    context.addDataProvider(GraphKeys.GROUP_KEY, flagMap);
    context.addDataProvider(GraphKeys.INSETS_KEY, boundsMap);
    context.addDataProvider(LayouterStack.LAYOUTER_KEY, layouterMap);
  }

  /**
   * Adds a family node and then each of its parents. It throws if the node is not a family node,
   * which catches an edge between two individuals.
   */
  private void collectParentNodes(Node2 node, NodeStack results)
  {
    if (!FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
      throw new GraphException("Direct link between two individuals");
    }
    // The type check comes before the visited check, so a bad link is reported even when the node
    // was reached before.
    if (visitedNodes[node.index()]) {
      return;
    }
    results.add(node);
    visitedNodes[node.index()] = true;
    int parentCount = 0;
    for (NodeCursor nc = node.predecessors(); nc.ok(); nc.next()) {
      collectChildNodes(nc.node(), results);
      // The count is raised after the parent's subtree is collected, so the exception fires on the
      // third parent, after that parent has been added.
      if (++parentCount > 2) {
        throw new GraphException("Family node has more than two parent nodes");
      }
    }
  }

  private void collectChildNodes(Node2 node, NodeStack results)
  {
    // Reached from the successors of an individual or a family's parents, so a family node here
    // means two family nodes are linked directly.
    if (FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
      throw new GraphException("Direct link between two family nodes");
    }
    if (visitedNodes[node.index()]) {
      return;
    }
    results.add(node);
    visitedNodes[node.index()] = true;
    // Follows the individual's own families. From there, collectParentNodes reaches the partners.
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      collectParentNodes(nc.node(), results);
    }
  }

  /**
   * Splits the members at the first child of a family into separate components.
   */
  private void orderComponents(NodeStack members, ArrayList targetComponents)
  {
    // Looks for the first family node, in member order, that has a child inside the same group. i
    // and childIndex keep the positions where the search stopped.
    int childIndex = -1;
    int i = 0;
    for (; i < members.size(); i++) {
      Node2 node = (Node2) members.get(i);
      if (FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
        for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
          // childIndex is overwritten for each successor, so only the first successor found in the
          // group counts.
          childIndex = members.indexOf(nc.node());
          if (childIndex > -1) {
            break;
          }
        }
        if (childIndex > -1) {
          break;
        }
      }
    }
    // No parent-child pair lies inside the group, so it stays as one component.
    if (childIndex == -1) {
      return;
    }

    NodeStack targetChildren = new NodeStack();
    // Read before child is removed, so the index i still refers to the original order of the
    // members.
    Node2 focusedNode = (Node2) members.get(i);
    Node2 child = (Node2) members.get(childIndex);
    NodeStack blockedFamilies = new NodeStack();
    members.remove(child);
    targetChildren.add(child);
    // Moves the child and each of its own families into a new component. Each partner of the child
    // is then checked to see whether its cluster can leave too.
    for (NodeCursor nc = child.successors(); nc.ok(); nc.next()) {
      Node2 childFamily = nc.node();
      members.remove(childFamily);
      targetChildren.add(childFamily);
      for (NodeCursor pc = childFamily.predecessors(); pc.ok(); pc.next()) {
        Node2 partner = pc.node();
        if (partner != child) {
          // The partner's cluster moves with the child only if isPathClear does not reach the
          // focused family. Otherwise the family stays where it is and is marked as blocked.
          if (isPathClear(childFamily, partner, focusedNode, child)) {
            moveDescendants(childFamily, members, targetChildren);
          } else {
            blockedFamilies.add(childFamily);
          }
        }
      }
    }

    // edges into blocked families lose their port constraints
    for (NodeCursor nc = blockedFamilies.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // Edges from the child keep their ports. Edges from other parents of a blocked family get
        // zero relative points and flags built with value 0.
        if (edge.source() != child) {
          DecodeContext graph = (DecodeContext) child.graph();
          graph.setSourcePointRel(edge, new Point2(0.0, 0.0));
          graph.setTargetPointRel(edge, new Point2(0.0, 0.0));
          leftEdgeMap.set(edge, FrameFlags.create((byte) 0, true));
          rightEdgeMap.set(edge, FrameFlags.create((byte) 0, true));
        }
      }
    }

    // The remaining members are split first, so their components come before targetChildren, which
    // is appended after its own sub-splits.
    orderComponents(members, targetComponents);
    orderComponents(targetChildren, targetComponents);
    targetComponents.add(targetChildren);
  }

  /**
   * Starts each query with a fresh set of visited pairs.
   */
  private boolean isPathClear(Node2 target, Node2 source, Node2 exceptTarget, Node2 exceptSource)
  {
    return isPathClearVisited(target, source, exceptTarget, exceptSource, new HashSet());
  }

  private boolean isPathClearVisited(Node2 target, Node2 source, Node2 exceptTarget, Node2 exceptSource, Set visitedPairs)
  {
    // A pair seen before counts as clear, which stops the recursion on cycles of families and
    // partners.
    if (!visitedPairs.add(new NodePair(target, source))) {
      return true;
    }
    for (NodeCursor nc = source.successors(); nc.ok(); nc.next()) {
      Node2 node = nc.node();
      if (node != target)
      {
        // Reaching the excluded family through another family of source means the path is blocked.
        if (node == exceptTarget) {
          return false;
        }
        for (NodeCursor pc = node.predecessors(); pc.ok(); pc.next()) {
          Node2 other = pc.node();
          if (other != source)
          {
            // Reaching the excluded individual as a co-parent settles the whole query as clear at
            // once, even if other branches are still unexplored.
            if (other == exceptSource) {
              return true;
            }
            // Recurses into each other parent of source's other families. The first blocked branch
            // makes the result false.
            if (!isPathClearVisited(node, other, exceptTarget, exceptSource, visitedPairs))
            {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Starting from the parents of the given family, moves every node that is still in source,
   * together with its families and, recursively, those families' parents, from source into target.
   */
  private void moveDescendants(Node2 parent, NodeStack source, NodeStack target) {
    NodeCursor ec = parent.predecessors();
    while (ec.ok()) {
      Node2 childNode = ec.node();

      // Nodes already moved are no longer in source, so each node moves at most once and the
      // recursion ends.
      int index = source.indexOf(childNode);
      if (index >= 0) {
        source.remove(childNode);
        target.add(childNode);
        for (NodeCursor nc = childNode.successors(); nc.ok(); nc.next()) {
          Node2 next = nc.node();
          if (source.indexOf(next) > -1) {
            source.remove(next);
            target.add(next);
            moveDescendants(next, source, target);
          }
        }
      }
      ec.next();
      if (FamilyTreeLayouter.debugSwitch) {
        break;
      }
    }
  }

  /**
   * Every map is checked for null before it is released, so this method also handles a run that
   * failed partway. familyGroups and rootNodes are kept because doLayoutCore still needs them
   * after this call.
   */
  private void cleanUp(DecodeContext context)
  {
    if (xMap != null) {
      context.removeDataProvider(LayoutKeys.SOURCE_GROUP_KEY);
      context.disposeEdgeMap(xMap);
      xMap = null;
    }
    if (yMap != null) {
      context.removeDataProvider(LayoutKeys.TARGET_GROUP_KEY);
      context.disposeEdgeMap(yMap);
      yMap = null;
    }

    if (leftEdgeMap != null) {
      context.removeDataProvider(LayoutKeys.SOURCE_PORT_KEY);
      context.disposeEdgeMap(leftEdgeMap);
      leftEdgeMap = null;
    }
    if (rightEdgeMap != null) {
      context.removeDataProvider(LayoutKeys.TARGET_PORT_KEY);
      context.disposeEdgeMap(rightEdgeMap);
      rightEdgeMap = null;
    }

    if (boundsMap != null) {
      context.removeDataProvider(GraphKeys.INSETS_KEY);
      context.disposeNodeMap(boundsMap);
      boundsMap = null;

    }

    if (layouterMap != null) {
      context.removeDataProvider(LayouterStack.LAYOUTER_KEY);
      context.disposeNodeMap(layouterMap);
      layouterMap = null;

    }

    if (labelMap != null) {
      context.removeDataProvider(GraphKeys.NODE_ID_KEY);
      context.disposeNodeMap(labelMap);
      labelMap = null;
    }

    if (groupLabelMap != null) {
      context.removeDataProvider(GraphKeys.PARENT_KEY);
      context.disposeNodeMap(groupLabelMap);
      groupLabelMap = null;
    }

    if (flagMap != null) {
      context.removeDataProvider(GraphKeys.GROUP_KEY);
      context.disposeNodeMap(flagMap);
      flagMap = null;
    }
    // Sequence constraints exist only when prepareFamilies created them, that is, outside
    // MODE_DEFAULT.
    if (edgeRouter != null) {
      edgeRouter.dispose();
      edgeRouter = null;
    }
  }

  /**
   * Arranges the members of a single family group.
   */
  private class FamilyStage
    implements Layouter
  {
    /**
     * When true, doLayout orders the nodes by their current x positions from the previous core
     * pass instead of building a new order.
     */
    private boolean flag;
    /**
     * Sorts an individual's families by orderMap first and, on ties, by their in-degree from
     * inEdgeCounts.
     */
    private FamilyStage.NodeNodeMarksHolder childComparator;
    /**
     * Holds the related-family counts from countRelatedFamilies, written in insertFamilies before
     * each sort.
     */
    private NodeMarks orderMap;

    private FamilyStage()
    {
      this.flag = false;

      this.orderMap = FlagArrayFactory.createNodeMap();
      this.childComparator = new FamilyStage.NodeNodeMarksHolder(this.orderMap, FamilyTreeLayouter.this.inEdgeCounts);
    }

    public boolean isFlag()
    {
      return this.flag; } 
    public void setFlag(boolean x0) { this.flag = x0; }

    public boolean canLayout(DecodeContext context)
    {
      return true;
    }

    /**
     * Computes the positions of one group's members around the origin and updates the group's
     * insets in boundsMap.
     */
    public void doLayout(DecodeContext context)
    {
      // A single node needs no arrangement.
      if (context.nodeCount() == 1) {
        return;
      }

      // Two nodes with few enough out-edges are a person and a family. The family is placed
      // straight below the person instead of beside it.
      if (context.nodeCount() == 2 && balanceChildren
          && outEdgeCounts.getInt(context.firstNode()) < 2 && outEdgeCounts.getInt(context.lastNode()) < 2) {
        Node2 person = null;
        Node2 family = null;
        for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
          Node2 node = nc.node();
          if (!FAMILY.equals(context.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            person = node;
          } else {
            family = node;
          }
        }
        if (person != null && family != null) {
          // the family node is placed directly below the individual
          NodeBox personBox = context.getNodeLayout(person);
          NodeBox familyBox = context.getNodeLayout(family);
          // For example, a person 60 by 40, a family 20 by 10 and a sibling distance of 10 put the
          // person at (-30, 0) and the family at (-10, 50).
          personBox.setLocation(-personBox.getWidth() / 2.0, 0.0);
          familyBox.setLocation(-familyBox.getWidth() / 2.0, personBox.getHeight() + siblingDistance);
          // The edges into the family are reset to center-to-center points, with no bends.
          for (EdgeCursor ec = family.inEdges(); ec.ok(); ec.next()) {
            EdgeLayout edgeLayout = context.getEdgeLayout(ec.edge());
            edgeLayout.clearPoints();
            edgeLayout.setSourcePoint(new Point2(0.0, 0.0));
            edgeLayout.setTargetPoint(new Point2(0.0, 0.0));
          }
          Bounds bounds = (Bounds) boundsMap.get(person);
          // The bottom value becomes minus the gap and the family height. With the numbers above,
          // that is -10 - 10 = -20.
          Bounds newBounds = new Bounds(bounds.top, bounds.left, -siblingDistance - context.getNodeLayout(family).getHeight(), bounds.right);
          boundsMap.set(person, newBounds);
          return;
        }
      }

      NodeStack order = new NodeStack();
      // On the second pass the order is taken from the x positions of the first core run.
      if (flag) {
        order.addNodes(context.nodes());
        order.sort(new XCoordinateComparator(context));
      } else {
        NodeStack persons = new NodeStack();
        NodeStack families = new NodeStack();
        for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
          Node2 node = nc.node();
          if (!FAMILY.equals(context.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            persons.add(node);
          } else {
            families.add(node);
          }
        }
        // start with the individual that has the most families
        Node2 root = null;
        int maxFamilies = 0;
        for (int i = 0; i < persons.size(); i++) {
          Node2 person = (Node2) persons.get(i);
          // The test is strictly greater, so among individuals with equally many families, the
          // first in node order wins.
          if (person.successors().size() > maxFamilies) {
            maxFamilies = person.successors().size();
            root = person;
          }
        }
        persons.remove(root);
        order.add(root);
        // Builds the whole order by recursion, starting from the root and going through partners.
        insertFamilies(persons, families, order, root);
      }
      NodeStack familyNodes = new NodeStack();
      NodeStack personNodes = new NodeStack();

      // place all nodes in a row
      ArrayList familyIndices = new ArrayList();
      // x is an int, so each advance is truncated. For example, a person 45.5 wide moves x by 45.
      int x = 0;
      double maxHeight = 0.0;
      double minHeight = Double.MAX_VALUE;
      for (int i = 0; i < order.size(); i++) {
        Node2 node = (Node2) order.get(i);
        NodeBox box = context.getNodeLayout(node);
        if (FAMILY.equals(context.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
          familyNodes.add(node);
          familyIndices.add(Integer.valueOf(i));
          // A family sits in a slot max(familyDistance, 1.5 times its width) wide. For example,
          // width 20 with distance 30 puts it at x + 5 and advances x by 30.
          box.setLocation(x + Math.max((familyDistance - box.getWidth()) / 2.0, box.getWidth() / 4.0), -box.getHeight() / 2.0);
          x = (int) (x + Math.max(box.getWidth() * 1.5, familyDistance));
        } else {
          personNodes.add(node);
          minHeight = Math.min(box.getHeight(), minHeight);
          maxHeight = Math.max(box.getHeight(), maxHeight);
          // Every node is first centered vertically on y = 0. Non-centered alignment adjusts the
          // individuals below.
          box.setLocation(x, -box.getHeight() / 2.0);
          x = (int) (x + box.getWidth());
        }
      }

      if (alignment != ALIGN_CENTER) {
        for (int i = 0; i < personNodes.size(); i++) {
          NodeBox box = context.getNodeLayout(personNodes.get(i));
          if (alignment == ALIGN_END) {
            // Puts each bottom at minHeight / 2. For example, with minHeight 40, a node 60 high
            // gets y = -40.
            box.setLocation(box.getX(), -(box.getHeight() - minHeight / 2.0));
          } else {
            // Puts each top at -minHeight / 2. For example, with minHeight 40, every individual
            // gets y = -20.
            box.setLocation(box.getX(), -minHeight / 2.0);
          }
        }
      }

      // decide which family nodes move to a level below the row
      int[] separated = new int[order.size()];
      // Starts at -2 so that the first family, even at index 0, never matches previous == index -
      // 1 and never reads separated[-1].
      int previous = -2;
      for (int i = 0; i < familyNodes.size(); i++) {
        Node2 family = (Node2) familyNodes.get(i);
        boolean separate = false;
        int index = (Integer) familyIndices.get(i);
        // A family moves down if every family must, or if the slot right before it holds a family
        // that stayed in the row, so two in-row families are never adjacent.
        if (layoutAllFamilies || (previous == index - 1 && separated[previous] == 0)) {
          separate = true;
        } else {
          for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
            // A parent more than two slots away also forces the family down. For example, a family
            // at 3 with a parent at 0 is separated, while parents at 2 and 4 keep it in line.
            if (Math.abs(order.indexOf(nc.node()) - index) > 2) {
              separate = true;
              break;
            }
          }
        }
        if (separate) {
          separated[index] = 1;
        } else {
          // An in-row family keeps its position, and its in-edges are reset to run straight from
          // the parents.
          Point2 origin = new Point2(0.0, 0.0);
          for (EdgeCursor ec = family.inEdges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            EdgeLayout edgeLayout = context.getEdgeLayout(edge);
            edgeLayout.clearPoints();
            if (alignment == ALIGN_CENTER) {
              edgeLayout.setSourcePoint(origin);
            } else {
              NodeBox box = context.getNodeLayout(edge.source());
              // Outside center alignment the source point is set absolutely, at the parent's
              // horizontal center with y = 0.
              context.setSourcePointAbs(edge, new Point2(box.getX() + box.getWidth() / 2.0, 0.0));
            }
            edgeLayout.setTargetPoint(origin);
          }
          // Removing the entry and decreasing i keeps familyNodes and familyIndices aligned and
          // holding only separated families.
          familyNodes.remove(i);
          familyIndices.remove(i);
          i--;
        }
        previous = index;
      }

      // The y of the row's lowest bottom edge. For example, with maxHeight 60 and minHeight 40, it
      // is 30 for center, 20 for end and 40 for start alignment.
      double baseline = maxHeight / 2.0;
      if (alignment == ALIGN_END) {
        baseline = minHeight / 2.0;
      } else if (alignment == ALIGN_START) {
        baseline = maxHeight - minHeight / 2.0;
      }
      double bottom = baseline;
      for (int i = 0; i < familyNodes.size(); i++) {
        Node2 family = (Node2) familyNodes.get(i);
        int index = (Integer) familyIndices.get(i);
        // The level is the largest number of separated slots between the family and any of its
        // parents, both ends included. It is at least 1 because the family's own slot counts.
        int level = 0;
        for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
          int parentIndex = order.indexOf(nc.node());
          int min = Math.min(index, parentIndex);
          int max = Math.max(index, parentIndex);
          int count = 0;
          for (int j = min; j <= max; j++) {
            count += separated[j];
          }
          level = Math.max(count, level);
        }
        NodeBox box = context.getNodeLayout(family);
        // For example, with baseline 30, sibling distance 10, height 20 and level 2, y = 30 + 10 +
        // 30 = 70. Families whose parents span other separated families sit lower.
        double y = baseline + siblingDistance + (box.getHeight() + siblingDistance) * (level - 1);
        box.setLocation(box.getX(), y);
        bottom = Math.max(bottom, y + box.getHeight());
      }

      // spread the ports of edges to separated family nodes
      for (int i = 0; i < personNodes.size(); i++) {
        Node2 person = (Node2) personNodes.get(i);
        int index = order.indexOf(person);
        int count = 0;
        EdgeList edges = new EdgeList();
        for (EdgeCursor ec = person.outEdges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          // Only edges to separated families get spread ports. In-row families were given straight
          // edges above.
          if (separated[order.indexOf(edge.target())] > 0) {
            edges.add(edge);
            count++;
          }
        }
        if (count > 0) {
          // Divides the width into count + 1 equal steps. For example, width 60 with two edges
          // gives a step of 20.
          double step = context.getNodeLayout(person).getWidth() / (count + 1);
          int[] distances = new int[edges.size()];
          double[] offsets = new double[edges.size()];
          for (int j = 0; j < edges.size(); j++) {
            distances[j] = order.indexOf(((Edge) edges.get(j)).target()) - index;
            // Shifting distances to the right by minus twice the order size ranks every right-hand
            // target below every left-hand one.
            if (distances[j] > 0) {
              distances[j] -= order.size() * 2;
            }
            // The offset is one step plus one step for each rank position. For example, with
            // distances -1 and shifted -8, the first edge gets 20 and the second gets 40.
            offsets[j] = step;
            for (int k = 0; k < j; k++) {
              if (distances[j] > distances[k]) {
                offsets[k] += step;
              } else {
                offsets[j] += step;
              }
            }
          }
          for (int j = 0; j < edges.size(); j++) {
            Edge edge = (Edge) edges.get(j);
            EdgeLayout edgeLayout = context.getEdgeLayout(edge);
            edgeLayout.clearPoints();
            edgeLayout.setTargetPoint(new Point2(0.0, 0.0));
            double offset = offsets[j];
            NodeBox targetBox = context.getNodeLayout(edge.target());
            double targetY = targetBox.getY() + targetBox.getHeight() / 2.0;
            NodeBox personBox = context.getNodeLayout(person);
            // The source point is relative to the person's center. The single bend drops straight
            // down to the family's vertical center.
            edgeLayout.setSourcePoint(new Point2(offset - personBox.getWidth() / 2.0, 0.0));
            edgeLayout.addPoint(personBox.getX() + offset, targetY);
          }
        }
      }

      // The group's insets are kept on the first individual in the row, and the top or bottom
      // value is adjusted to the height the arrangement actually used.
      Bounds bounds = (Bounds) boundsMap.get(personNodes.get(0));
      double top = bounds.top;
      double bottomInset = bounds.bottom;
      if (bounds != null && alignment == ALIGN_CENTER) {
        top = bottom - baseline;
      } else if (bounds != null && alignment == ALIGN_END) {
        bottomInset = baseline - bottom;
      }
      boundsMap.set(personNodes.get(0), new Bounds(top, bounds.left, bottomInset, bounds.right));
    }

    /**
     * Inserts the families of the given individual and their other parents into the order.
     */
    private void insertFamilies(NodeStack persons, NodeStack families, NodeStack order, Node2 person)
    {
      // Takes this individual's unplaced families out of the shared pool, so that each family is
      // inserted only once.
      NodeStack ownFamilies = new NodeStack();
      for (NodeCursor nc = person.successors(); nc.ok(); nc.next()) {
        Node2 family = nc.node();
        if (families.remove(family)) {
          // The visited stack starts with the individual, so its own families are not counted
          // again through itself.
          int count = countRelatedFamilies(family, person, new NodeStack(person));
          orderMap.setInt(family, count);
          ownFamilies.add(family);
        }
      }
      // Sorts ascending, so families with fewer related families come first.
      ownFamilies.sort(childComparator);
      NodePredicate personType = person.graph().getDataProvider(FAMILY_TYPE_KEY);
      // Marks a lone family of an individual at the end of the order, which then always goes after
      // it.
      boolean single = ownFamilies.size() == 1 && order.indexOf(person) == order.size() - 1;
      // MODE_FOURTH appends the families of a male and prepends those of anyone else, and
      // MODE_SECOND does the reverse.
      if (mode == MODE_SECOND || mode == MODE_FOURTH) {
        for (int i = 0; i < ownFamilies.size(); i++) {
          if ((mode == MODE_FOURTH) == MALE.equals(personType.get(person))) {
            order.add(ownFamilies.get(i));
          } else {
            order.add(0, ownFamilies.get(i));
          }
        }
      } else if (mode != MODE_DEFAULT && order.size() == 1 && ownFamilies.size() == 1) {
        // Applies only while the order holds just this individual. MODE_THIRD puts a male's family
        // after him, and MODE_FIRST puts a non-male's family after them.
        if ((mode == MODE_THIRD) == MALE.equals(personType.get(person))) {
          order.add(ownFamilies.get(0));
        } else {
          order.add(0, ownFamilies.get(0));
        }
      } else {
        // Otherwise the families alternate, with even positions before the individual and odd ones
        // after. For example, f0, f1 and f2 give [f2, f0, p, f1].
        int before = order.indexOf(person);
        int after = order.indexOf(person) + 1;
        for (int i = 0; i < ownFamilies.size(); i++) {
          if (i % 2 == 0 && !single) {
            order.add(before, ownFamilies.get(i));
          } else {
            order.add(after, ownFamilies.get(i));
          }
          // Raised on every pass, because an insertion before the individual also shifts the slot
          // that follows it.
          after++;
        }
      }

      // place the other parent next to each family
      NodeStack partners = new NodeStack();
      for (int i = 0; i < ownFamilies.size(); i++) {
        boolean hasOtherParent = false;
        Node2 family = (Node2) ownFamilies.get(i);
        Node2 parent = null;
        // If the family has no other parent, parent ends up as the individual itself, which is not
        // in the pool, so nothing moves.
        for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
          parent = nc.node();
          if (parent != person) {
            hasOtherParent = true;
            break;
          }
        }
        // The partner is still unplaced, so it goes right next to the family, on the side away
        // from the current individual.
        if (persons.remove(parent)) {
          partners.add(parent);
          int familyIndex = order.indexOf(family);
          if (order.indexOf(person) > familyIndex) {
            order.add(order.indexOf(family), parent);
          } else {
            order.add(order.indexOf(family) + 1, parent);
          }
        } else if (hasOtherParent) {
          // The partner was placed already, so the family moves in front of its rightmost parent.
          int maxIndex = 0;
          order.remove(family);
          for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
            maxIndex = Math.max(order.indexOf(nc.node()), maxIndex);
          }
          order.add(maxIndex, family);
        }
      }
      // Partners are handled only after all of this individual's families are in place, so the
      // order grows outward through partner chains.
      for (int i = 0; i < partners.size(); i++) {
        insertFamilies(persons, families, order, (Node2) partners.get(i));
      }
    }

    /**
     * Counts this family plus, recursively, every other family of its other parents. visited stops
     * the recursion at individuals seen before.
     */
    private int countRelatedFamilies(Node2 family, Node2 parent, NodeStack visited)
    {
      int count = 1;
      for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
        Node2 other = nc.node();
        // For example, P and Q share F, and Q also has G with R, who has no other family. count(G)
        // is 1 and count(F) is 2.
        if (other != parent && visited.indexOf(other) == -1) {
          visited.add(other);
          for (NodeCursor sc = other.successors(); sc.ok(); sc.next()) {
            Node2 next = sc.node();
            if (next != family) {
              count += countRelatedFamilies(next, other, visited);
            }
          }
        }
      }
      return count;
    }

    class XCoordinateComparator implements Comparator
    {
      private DecodeContext graph;

      XCoordinateComparator(DecodeContext graph)
      {
        this.graph = graph;
      }

      public int compare(Object o1, Object o2)
      {
        // Orders nodes by the x of their centers in the given graph.
        return ListSorter.compare(graph.getCenterX((Node2) o1), graph.getCenterX((Node2) o2));
      }
    }

    /**
     * Compares nodes by a primary and then by a secondary int value.
     */
    class NodeNodeMarksHolder implements Comparator
    {
      private NodePredicate primary;
      private NodePredicate secondary;

      NodeNodeMarksHolder(NodePredicate primary, NodePredicate secondary)
      {
        this.primary = primary;
        this.secondary = secondary;
      }

      public int compare(Object o1, Object o2)
      {
        // Ties on the primary value fall back to the secondary value.
        int result = ListSorter.compare(primary.getInt(o1), primary.getInt(o2));
        if (result != 0) {
          return result;
        }
        return ListSorter.compare(secondary.getInt(o1), secondary.getInt(o2));
      }
    }
  }

  /**
   * Key for the visited set in isPathClearVisited. Order matters, so (a, b) and (b, a) are
   * different pairs.
   */
  private static final class NodePair {
    private final Node2 first;
    private final Node2 second;

    NodePair(Node2 first, Node2 second) {
      this.first = first;
      this.second = second;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }

      NodePair pair = (NodePair)o;

      // Nodes are compared by reference on both sides.
      if (this.second != pair.second) {
        return false;
      }if (this.first != pair.first)
      {
        return false;
      }

      return true;
    }

    public int hashCode() {
      // Neither node may be null, or hashCode throws NullPointerException.
      int result = this.first.hashCode();
      result = 31 * result + this.second.hashCode();
      return result;
    }
  }

  /**
   * Runs the core layout in compact mode in two passes: first with free target ports for simple
   * groups, and then again, after mirroring and restoring ports, keeping the horizontal order
   * found in the first pass.
   */
  class FamilyDecorator extends ComponentLayouter
  {
    private FamilyTreeLayouter.FamilyStage familyStage;
    private FamilyTreeLayouter.PortOffsetStage portStage;

    FamilyDecorator(Layouter core, FamilyTreeLayouter.FamilyStage familyStage, FamilyTreeLayouter.PortOffsetStage portStage)
    {
      super(core);
      this.familyStage = familyStage;
      this.portStage = portStage;
    }

    public boolean canLayout(DecodeContext context) {
      return layouter().canLayout(context);
    }

    /**
     * Returns whether the group holds at most one family node with parents
     * and its individuals have exactly two out-edges in total.
     */
    private boolean hasSimpleStructure(NodeStack members, NodePredicate personType)
    {
      // A group counts as simple if it holds at most one family node with parents and its
      // individuals have two out-edges in total, for example two spouses of a single family.
      int outEdges = 0;
      int families = 0;
      for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
        Node2 node = nc.node();
        if (FAMILY.equals(personType.get(node))) {
          if (node.inDegree() > 0) {
            families++;
          }
        } else {
          outEdges += node.outDegree();
        }
      }
      return families <= 1 && outEdges == 2;
    }

    /**
     * Flags each simple group and clears the target ports of edges into its individuals, so the
     * first core pass may attach them anywhere.
     */
    private void releaseTargetPorts(FamilyIndex familyIndex, DecodeContext context, NodeMarks simpleGroups)
    {
      NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
      for (NodeCursor nc = rootNodes.nodes(); nc.ok(); nc.next()) {
        Node2 groupNode = nc.node();
        NodeStack members = familyIndex.getChildren(groupNode);
        if (hasSimpleStructure(members, personType)) {
          simpleGroups.setBool(groupNode, true);
          for (NodeCursor mc = members.nodes(); mc.ok(); mc.next()) {
            Node2 member = mc.node();
            if (!FAMILY.equals(personType.get(member))) {
              for (EdgeCursor ec = member.inEdges(); ec.ok(); ec.next()) {
                rightEdgeMap.set(ec.edge(), null);
              }
            }
          }
        }
      }
    }

    /**
     * Mirrors a simple group horizontally if the ports of its two parents are crossed.
     */
    private void mirrorGroups(DecodeContext context, FamilyIndex familyIndex, NodePredicate simpleGroups, PortOffsetStage stage)
    {
      // Needs portStage to have recorded the source offsets of the first pass.
      NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
      for (NodeCursor nc = rootNodes.nodes(); nc.ok(); nc.next()) {
        Node2 groupNode = nc.node();
        if (simpleGroups.getBool(groupNode)) {
          NodeStack members = familyIndex.getChildren(groupNode);
          Node2 first = null;
          Node2 second = null;
          for (NodeCursor mc = members.nodes(); mc.ok(); mc.next()) {
            Node2 member = mc.node();
            // The two individuals with out-edges are the parents. A third one would replace the
            // second.
            if (!FAMILY.equals(personType.get(member)) && member.outDegree() > 0) {
              if (first == null) {
                first = member;
              } else {
                second = member;
              }
            }
          }
          if (first != null && second != null) {
            double firstX = context.getCenterX(first);
            double secondX = context.getCenterX(second);
            double firstPort = stage.getPortOffset(first.firstOutEdge()).x;
            double secondPort = stage.getPortOffset(second.firstOutEdge()).x;
            // The parents' left-to-right order is compared with the order of their first
            // out-edge's port offsets. Opposite orders mean the edges cross.
            if (firstX > secondX && firstPort < secondPort || firstX < secondX && firstPort > secondPort) {
              Rectangle2 box = context.getBoundingBox(groupNode);
              for (NodeCursor mc = members.nodes(); mc.ok(); mc.next()) {
                Node2 member = mc.node();
                // Mirrors each member inside the group's box. For example, with a box at x 100 and
                // width 200, a center at 130 moves to 270.
                context.setCenter(member, box.getX() + box.getWidth() - (context.getCenterX(member) - box.getX()), context.getCenterY(member));
              }
            }
          }
        }
      }
    }

    private void fixTargetPorts(DecodeContext context, FamilyIndex familyIndex, NodePredicate simpleGroups)
    {
      NodePredicate personType = context.getDataProvider(FAMILY_TYPE_KEY);
      for (NodeCursor nc = rootNodes.nodes(); nc.ok(); nc.next()) {
        Node2 groupNode = nc.node();
        if (simpleGroups.getBool(groupNode)) {
          for (NodeCursor mc = familyIndex.getChildren(groupNode).nodes(); mc.ok(); mc.next()) {
            Node2 member = mc.node();
            if (!FAMILY.equals(personType.get(member))) {
              for (EdgeCursor ec = member.inEdges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                // Restores the top-center target port that prepareFamilies gave these edges before
                // the second pass.
                context.setTargetPointRel(edge, new Point2(0.0, -context.getNodeLayout(member).getHeight() / 2.0));
                rightEdgeMap.set(edge, FrameFlags.create((byte) 1, true));
              }
            }
          }
        }
      }
    }

    public void doLayout(DecodeContext context) {
      // Outside the two-pass case the wrapped layouter runs only once.
      if (!needsCoreLayout()) {
        layouter().doLayout(context);
        if (!debugSwitch) {
          return;
        }
      }
      FamilyIndex familyIndex = new FamilyIndex(context);
      NodeMarks simpleGroups = FlagArrayFactory.createNodeMap();
      // Must come before the first pass so that the core sees free target ports.
      releaseTargetPorts(familyIndex, context, simpleGroups);

      layouter().doLayout(context);
      // Mirroring and restoring the ports sit between the two passes, so the second pass starts
      // from the corrected positions.
      mirrorGroups(context, familyIndex, simpleGroups, portStage);
      fixTargetPorts(context, familyIndex, simpleGroups);
      // boundsMap, holding the insets FamilyStage wrote during the first pass, is registered again
      // under INSETS_KEY for the second pass.
      context.addDataProvider(GraphKeys.INSETS_KEY, boundsMap);

      // second pass that keeps the horizontal order of the first one
      HierarchicLayouter hierarchicLayouter = (HierarchicLayouter) portStage.layouter();
      hierarchicLayouter.setLayoutMode((byte) 0);
      // Makes FamilyStage order the members by their x positions from the first pass.
      familyStage.setFlag(true);
      layouter().doLayout(context);
      // The layout mode and the stage flag are set back, so the next run starts fresh.
      hierarchicLayouter.setLayoutMode((byte) 1);
      familyStage.setFlag(false);

      context.removeDataProvider(HierarchicLayouter.LAYOUT_HINTS_KEY);

      familyIndex.dispose();
    }
  }

  /**
   * Remembers the source point of each edge after the core layout.
   */
  class PortOffsetStage extends ComponentLayouter
  {
    /**
     * Created once per stage, and doLayoutCore builds a new stage for each run.
     */
    private EdgeMarks portOffsets = FlagArrayFactory.createEdgeMap();

    PortOffsetStage(Layouter core)
    {
      super(core);
    }

    public boolean canLayout(DecodeContext context) {
      return true;
    }

    /**
     * Returns whatever was stored for the edge, which is null if this stage recorded nothing for
     * it.
     */
    public Point2 getPortOffset(Edge edge)
    {
      return (Point2)this.portOffsets.get(edge);
    }

    public void doLayout(DecodeContext context) {
      layouter().doLayout(context);
      // Ports are recorded only in the two-pass case, where mirrorGroups reads them.
      if (needsCoreLayout()) {
        for (NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
          for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // Each edge is reached once, as an in-edge of its target, so each offset is stored
            // once per run.
            this.portOffsets.set(edge, context.getSourcePointRel(edge));
          }
        }
      }
    }
  }
}
