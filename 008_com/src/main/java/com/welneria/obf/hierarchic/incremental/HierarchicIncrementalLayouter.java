package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.graphlib.base.CandidateList;
import com.welneria.obf.graphlib.base.DataProvider;
import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.graphlib.base.Node2;
import com.welneria.obf.graphlib.base.NodeCursor;
import com.welneria.obf.graphlib.base.NodeMap;
import com.welneria.obf.graphlib.base.ObjectCursor;
import com.welneria.obf.graphlib.layout.AbstractLayouter;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.obf.graphlib.layout.LabelLayoutTranslator;
import com.welneria.obf.graphlib.layout.LayerAssignment;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.LayoutKeys;
import com.welneria.labeling.placement.PortRoute;
import com.welneria.labeling.placement.StepFactory;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.AspectRatioLayerer;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.ChangeNotifier;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.DefaultSequencer;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.DistanceSettings;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.EdgeLayout;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.EdgeRouter;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.GraphContext;
import com.welneria.obf.crossing.GroupingData;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.HierarchicSettings;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.Layerer;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.LayererWrapper;
import com.welneria.obf.crossing.LayoutAlgorithm;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.LayoutFlags;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.LayoutSettings;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.NodeDataProvider;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.Overlay;
import com.welneria.obf.crossing.Partition;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.PortAssignments;
import com.welneria.obf.graphlib.layout.hierarchic.incremental.ProxyLayerer;
import com.welneria.obf.crossing.SequenceMemento;
import com.welneria.obf.graphlib.util.DataFactory;
import com.welneria.obf.graphlib.util.Filter;
import com.welneria.obf.graphlib.util.Sorter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class HierarchicIncrementalLayouter extends AbstractLayouter
{
  public static final Object STRAIGHT_EDGES_KEY = "y.layout.IncrementalHierarchicLayouter.STRAIGHT_EDGES_DPKEY";

  /**
   * Key of the data provider that is removed during layout unless the integration mode is {@link #MODE_SEQUENTIAL}.
   */
  public static final Object savedGroupKey = LayoutFlags.SAVED_GROUP_KEY;

  public static final Object layerIndexKey = LayoutFlags.LAYER_INDEX_KEY;

  public static final Object sequenceKey = LayoutFlags.SEQUENCE_KEY;

  public static final byte POLICY_FIRST = 0;
  public static final byte POLICY_SECOND = 1;

  public static final byte MODE_SEQUENTIAL = 0;
  public static final byte MODE_INCREMENTAL = 1;

  public static final byte LAYERING_STRATEGY_0 = 0;
  public static final byte LAYERING_STRATEGY_1 = 1;
  public static final byte LAYERING_STRATEGY_2 = 2;
  public static final byte LAYERING_STRATEGY_3 = 3;
  public static final byte LAYERING_STRATEGY_4 = 4;
  public static final byte LAYERING_STRATEGY_5 = 5;
  public static final byte LAYERING_STRATEGY_6 = 6;
  public static final byte NO_STRATEGY = -1;

  public static final byte ALIGNMENT_TOP = 18;
  public static final byte DEFAULT_ALIGNMENT = 66;
  public static final byte ALIGNMENT_CENTER = 34;

  public static final Object SWIMLANE_DESCRIPTOR_KEY = "y.layout.hierarchic.incremental.HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

  private byte alignment = DEFAULT_ALIGNMENT;
  private DataProvider savedFirstKey;
  private DataProvider savedSecondKey;
  private boolean compactionEnabled = false;
  private boolean recursiveGroupLayeringEnabled = true;
  private byte layeringPolicy = POLICY_SECOND;
  private long timeLimit = Long.MAX_VALUE;

  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  public boolean isCompactionEnabled() {
    return compactionEnabled;
  }

  public void setCompactionEnabled(boolean enabled) {
    compactionEnabled = enabled;
  }

  public byte getLayeringPolicy()
  {
    return layeringPolicy;
  }

  /**
   * Only POLICY_FIRST and POLICY_SECOND are accepted. The current strategy is then applied again
   * so the core layerer gets the matching wrapper.
   */
  public void setLayeringPolicy(final byte layeringPolicy)
  {
    switch (layeringPolicy) {
    case POLICY_FIRST:
    case POLICY_SECOND:
      break;
    default:
      throw new IllegalArgumentException("Invalid policy: " + layeringPolicy);
    }

    this.layeringPolicy = layeringPolicy;
    // For strategies 5 and 6, or NO_STRATEGY, this reapplication sets a new layerer or throws
    // IllegalArgumentException.
    applyLayeringStrategy(getLayeringStrategy());
  }

  /**
   * Returns the time limit for this layouter.
   *
   * @see LayoutFlags#setTimeLimit(long)
   */
  public long getTimeLimit() {
    return timeLimit;
  }

  /**
   * Sets the time limit for this layouter.
   *
   * @param timeLimit the new time limit.
   */
  public void setTimeLimit(final long timeLimit) {
    this.timeLimit = timeLimit;
  }

  /**
   * Determines whether recursive group layering is enabled.
   *
   * @return true if recursive group layering is enabled; false otherwise.
   */
  public boolean isRecursiveGroupLayeringEnabled()
  {
    return recursiveGroupLayeringEnabled;
  }

  /**
   * Specifies whether recursive group layering is enabled.
   * Also used as default for inter edge promotion if no such option has been set.
   *
   * @param recursiveGroupLayeringEnabled true to enable recursive group layering; false otherwise.
   */
  public void setRecursiveGroupLayeringEnabled(final boolean recursiveGroupLayeringEnabled)
  {
    this.recursiveGroupLayeringEnabled = recursiveGroupLayeringEnabled;
  }

  private LayoutFlags coreLayouter;

  private Layerer layerer;
  private LayoutAlgorithm sequencer;

  private Layerer coreLayerer;
  private LayoutAlgorithm coreSequencer;

  private byte integrationMode;

  private HierarchicSettings settings;
  private NodeDataProvider nodeDataProvider;

  private double defaultMinLayerDistance = 20d;
  private boolean labelLayoutEnabled = false;
  private boolean edgeLabelLayoutEnabled = false;

  private CoreLayouter translator;

  private boolean orthogonalRouting = false;
  private boolean pathOptimizationEnabled = false;
  private boolean defaultEdgeRouterUsed = false;

  /**
   * The core layouter is created here, and the translator, sequencer and layerer are taken from
   * it, so any override of createCoreLayouter runs during construction.
   */
  public HierarchicIncrementalLayouter()
  {
    setEdgeAligned(false);
    setSymmetric(false);
    setBalanced(false);
    setDirect(false);
    this.integrationMode = MODE_INCREMENTAL;

    final LayoutFlags coreLayouter = getCoreLayouter();

    translator = coreLayouter.getTranslator();
    coreSequencer = coreLayouter.getCoreSequencer();
    coreLayerer = coreLayouter.getCoreLayerer();

    setOverlay(new Overlay());
    setNodeArranger(new NodeArranger());
  }

  /**
   * Determines whether this layout algorithm wraps the edge decorator with a {@link PathOptimizer}.
   *
   * @return <code>true</code> if the path optimizer is used.
   * @see PathOptimizer
   */
  public boolean isPathOptimizationEnabled()
  {
    return pathOptimizationEnabled;
  }

  /**
   * Specifies whether this layout algorithm wraps the edge decorator with a {@link PathOptimizer}.
   *
   * @param pathOptimizationEnabled whether the path optimizer should be used.
   * @see PathOptimizer
   */
  public void setPathOptimizationEnabled(final boolean pathOptimizationEnabled)
  {
    this.pathOptimizationEnabled = pathOptimizationEnabled;
  }

  /**
   * Determines whether this layouter calculates orthogonal routing.
   *
   * @return <code>true</code> if this layouter computes orthogonal edge trajectories, <code>false</code> otherwise.
   * @see OrthogonalRouter
   */
  public boolean isOrthogonalRouting()
  {
    return orthogonalRouting;
  }

  /**
   * Marks this layouter to create orthogonal edge trajectories.
   *
   * @param orthogonalRouting the new setting determining whether this layouter calculates orthogonal routing.
   * @see OrthogonalRouter
   */
  public void setOrthogonalRouting(final boolean orthogonalRouting)
  {
    this.orthogonalRouting = orthogonalRouting;
  }

  /**
   * Uses {@link HierarchicSettings#setHierarchic(boolean)}.
   *
   * @param hierarchic the new setting.
   */
  public void setHierarchicSetting(final boolean hierarchic)
  {
    getSettings().setHierarchic(hierarchic);
  }

  /**
   * Uses {@link HierarchicSettings#isHierarchic()}.
   *
   * @return the current setting.
   */
  public boolean isHierarchicSetting()
  {
    return getSettings().isHierarchic();
  }

  /**
   * Specifies whether this algorithm enables node label layout.
   * Label layout is allowed if node or edge label layout is enabled.
   *
   * @param enabled whether this algorithm enables node label layout.
   * @throws IllegalStateException if label layout is enabled and no {@link LabelLayoutTranslator} is registered.
   */
  public void setLabelLayoutEnabled(final boolean enabled)
  {
    labelLayoutEnabled = enabled;

    // Any label layout requires a LabelLayoutTranslator; if none is registered this throws after
    // registering the default translator, and labelLayoutEnabled has already been changed.
    if (labelLayoutEnabled || edgeLabelLayoutEnabled) {
      registerTranslator(translator);

      final CoreLayouter p = getTranslator();
      if (p instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)p).setLabelLayoutEnabled(labelLayoutEnabled);
        ((LabelLayoutTranslator)p).setNodeLabelLayoutEnabled(labelLayoutEnabled);
        ((LabelLayoutTranslator)p).setEdgeLabelLayoutEnabled(edgeLabelLayoutEnabled);
        setLabelLayoutAllowed(true);
      } else {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    } else {
      setLabelLayoutAllowed(false);
    }
  }

  /**
   * Determines whether this algorithm enables node label layout.
   *
   * @return whether this algorithm enables node label layout.
   */
  public boolean isLabelLayoutEnabled()
  {
    final CoreLayouter p = getTranslator();
    if (p instanceof LabelLayoutTranslator) {
      // Reports true only when node label layout is enabled and the translator also supports edge
      // label layout.
      return ((LabelLayoutTranslator)p).isNodeLabelLayoutEnabled() && ((LabelLayoutTranslator)p).isEdgeLabelLayoutSupported();
    } else {
      if (labelLayoutEnabled) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
        return false;
      }
    }
  }

  /**
   * Specifies whether this algorithm performs edge label layout.
   *
   * @param enabled whether this algorithm performs edge label layout.
   */
  public void setEdgeLabelLayoutEnabled(final boolean enabled)
  {
    edgeLabelLayoutEnabled = enabled;

    // Reapplies the node label setting so the translator and the allowed flag pick up the new edge
    // label value.
    setLabelLayoutEnabled(labelLayoutEnabled);
  }

  /**
   * Determines whether this algorithm performs edge label layout.
   *
   * @return whether this algorithm performs edge label layout.
   */
  public boolean isEdgeLabelLayoutEnabled()
  {
    final CoreLayouter p = getTranslator();
    if (p instanceof LabelLayoutTranslator) {
      return ((LabelLayoutTranslator)p).isEdgeLabelLayoutEnabled();
    } else {
      if (edgeLabelLayoutEnabled) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
        return false;
      }
    }
  }

  /**
   * Sets the value to be used for modeling the minimum distance between two adjacent layers.
   * @param minLayerDistance the value to be used for modeling the distance.
   * @see #getDefaultMinLayerDistance()
   */
  public void setDefaultMinLayerDistance(final double minLayerDistance)
  {
    defaultMinLayerDistance = minLayerDistance;
  }

  /**
   * Returns the value that is to be used for modeling the distance between two adjacent layers.
   * The default is <code>20</code>.
   * @return the value to be used for modeling the distance.
   * @see #setDefaultMinLayerDistance(double)
   */
  public double getDefaultMinLayerDistance()
  {
    return defaultMinLayerDistance;
  }

  /**
   * Sets the desired distance between two nodes.
   * Uses {@link DistanceSettings#setNodeToNodeDistance(double)}.
   *
   * @param distance the new desired distance.
   */
  public void setNodeToNodeDistance(final double distance)
  {
    getDistanceSettings().setNodeToNodeDistance(distance);
  }

  /**
   * Determines the desired distance between two nodes.
   * Uses {@link DistanceSettings#getNodeToNodeDistance()}.
   *
   * @return the desired distance between two nodes.
   */
  public double getNodeToNodeDistance()
  {
    return getDistanceSettings().getNodeToNodeDistance();
  }

  /**
   * Sets the desired distance between an edge and a node.
   * Uses {@link DistanceSettings#setEdgeToNodeDistance(double)}.
   *
   * @param distance the new desired distance.
   */
  public void setEdgeToNodeDistance(final double distance)
  {
    getDistanceSettings().setEdgeToNodeDistance(distance);
  }

  /**
   * Determines the desired distance between an edge and a node.
   * Uses {@link DistanceSettings#getEdgeToNodeDistance()}.
   *
   * @return the desired distance between an edge and a node.
   */
  public double getEdgeToNodeDistance()
  {
    return getDistanceSettings().getEdgeToNodeDistance();
  }

  /**
   * Sets the desired distance between two edges.
   * Uses {@link DistanceSettings#setEdgeToEdgeDistance(double)}.
   *
   * @param distance the new desired distance.
   */
  public void setEdgeToEdgeDistance(final double distance)
  {
    getDistanceSettings().setEdgeToEdgeDistance(distance);
  }

  /**
   * Determines the desired distance between two edges.
   * Uses {@link DistanceSettings#getEdgeToEdgeDistance()}.
   *
   * @return the desired distance between two edges.
   */
  public double getEdgeToEdgeDistance()
  {
    return getDistanceSettings().getEdgeToEdgeDistance();
  }

  protected DistanceSettings getDistanceSettings()
  {
    final LayoutSettings settings = getCoreLayouter().getLayoutSettings();
    // The distance getters and setters depend on the core layouter's layout settings being
    // DistanceSettings; anything else throws.
    if (settings instanceof DistanceSettings) {
      return (DistanceSettings)settings;
    } else {
      throw new IllegalStateException();
    }
  }

  protected LayoutFlags createCoreLayouter()
  {
    return new LayoutFlags();
  }

  /**
   * Creates the core layouter lazily on first call, so createCoreLayouter runs at most once per
   * instance.
   */
  public LayoutFlags getCoreLayouter()
  {
    if (coreLayouter == null) {
      coreLayouter = createCoreLayouter();
    }
    return coreLayouter;
  }

  /**
   * Strategies 0 to 4 get wrapped: in an AspectRatioLayerer under POLICY_FIRST, otherwise in a
   * LayererWrapper. Strategies 5 and 6 set their layerer without a wrapper and also turn off
   * recursive group layering.
   */
  public void applyLayeringStrategy(final byte strategy)
  {
    Layerer layerer = null;
    switch (strategy) {
    case LAYERING_STRATEGY_0:
      {
        final HierarchicLayerer hl = new HierarchicLayerer();
        hl.setType((byte)0);
        layerer = hl;
        break;
      }
    case LAYERING_STRATEGY_1:
      layerer = new SimpleLayerer();
      break;
    case LAYERING_STRATEGY_2:
      {
        final HierarchicLayerer hl = new HierarchicLayerer();
        hl.setType((byte)2);
        layerer = hl;
        break;
      }
    case LAYERING_STRATEGY_3:
      {
        final HierarchicLayerer hl = new HierarchicLayerer();
        hl.setType((byte)1);
        layerer = hl;
        break;
      }
    case LAYERING_STRATEGY_4:
      layerer = new GroupLayerer();
      // Reads the coreLayouter field directly, so this strategy needs getCoreLayouter to have run
      // first, which the constructor does.
      coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", Boolean.FALSE);
      break;
    case LAYERING_STRATEGY_5:
      setCoreLayerer(new DefaultLayerer());
      setRecursiveGroupLayeringEnabled(false);
      return;
    case LAYERING_STRATEGY_6:
      setCoreLayerer(new GreedyLayerer());
      setRecursiveGroupLayeringEnabled(false);
      return;
    default:
      throw new IllegalArgumentException("Unknown strategy: " + strategy);
    }

    if (layeringPolicy == POLICY_FIRST) {
      setCoreLayerer(new AspectRatioLayerer(layerer));
    } else {
      setCoreLayerer(new LayererWrapper(layerer));
    }
  }

  /**
   * Peels off the layerer wrappers in a fixed order before identifying the inner layerer; any
   * other kind of wrapper gives NO_STRATEGY.
   */
  public byte getLayeringStrategy()
  {
    Layerer p = getCoreLayerer();
    if (p instanceof LayererWrapper) {
      p = ((LayererWrapper)p).getWrapped();
    }
    if (p instanceof AspectRatioLayerer) {
      p = ((AspectRatioLayerer)p).getWrapped();
    }
    if (p instanceof ProxyLayerer) {
      p = ((ProxyLayerer)p).getWrapped();
    }
    if (p instanceof HierarchicLayerer) {
      // Type 1 maps to strategy 3 and type 2 to strategy 2, mirroring applyLayeringStrategy.
      switch (((HierarchicLayerer)p).getType()) {
      case 1:
        return LAYERING_STRATEGY_3;
      case 2:
        return LAYERING_STRATEGY_2;
      case 0:
        return LAYERING_STRATEGY_0;
      default:
        return NO_STRATEGY;
      }
    }
    if (p instanceof SimpleLayerer)
      return LAYERING_STRATEGY_1;
    if (p instanceof DefaultLayerer)
      return LAYERING_STRATEGY_5;
    if (p instanceof GreedyLayerer)
      return LAYERING_STRATEGY_6;
    if (p instanceof GroupLayerer) {
      return LAYERING_STRATEGY_4;
    } 
    return NO_STRATEGY;
  }

  public boolean canLayout(final LayoutGraph graph)
  {
    return getCoreLayouter().canLayout(graph);
  }

  // assigns layer indices to the swimlane descriptors if at least one of them is not a group
  private void assignGroupIndices(final LayoutGraph graph)
  {
    final DataProvider groupCandidates = graph.getDataProvider(SWIMLANE_DESCRIPTOR_KEY);
    if (null == groupCandidates) {
      return;
    }
    final NodeMap indexMap = graph.createNodeMap();
    final Map partition2IndexHolder = new HashMap();
    final CandidateList groupNodes = new CandidateList();
    boolean flatGraph = false;
    for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next()) {
      final Node2 currNode = nc.current();
      final Partition groupDescriptor = (Partition)groupCandidates.get(currNode);
      if (null != groupDescriptor) {
        // Nodes with the same descriptor share one IndexHolder, so each layer assigned below
        // applies to all of them together.
        if (!partition2IndexHolder.containsKey(groupDescriptor)) {
          groupNodes.add(groupDescriptor);
          // The second argument is true for non-group descriptors.
          final LayerAssignment.IndexHolder indexHolder = new LayerAssignment.IndexHolder(0, !groupDescriptor.isGroup());
          indexMap.set(currNode, indexHolder);
          partition2IndexHolder.put(groupDescriptor, indexHolder);
        } else {
          indexMap.set(currNode, (LayerAssignment.IndexHolder)partition2IndexHolder.get(groupDescriptor));
        }

        flatGraph = flatGraph || !groupDescriptor.isGroup();
      }
    }
    if (flatGraph) {
      // Sorts non-group descriptors ahead of groups, then gives consecutive indices in that order:
      // with descriptors A, B (non-group) and G (group), A gets 0, B gets 1 and G gets 2.
      groupNodes.sort(new LayerOrderComparator());
      int currLayer = 0;
      for (ObjectCursor oc = groupNodes.cursor(); oc.hasNext(); oc.next()) {
        final LayerAssignment.IndexHolder indexHolder = (LayerAssignment.IndexHolder)partition2IndexHolder.get(oc.current());
        indexHolder.setIndex(currLayer++);
      }
      // May change the indices in the holders, so each descriptor reads back its final index from
      // the map afterwards.
      LayerAssignment.assignLayers(graph, indexMap, 5, 2);
      for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next()) {
        final Node2 currNode = nc.current();
        final Partition groupDescriptor = (Partition)groupCandidates.get(currNode);
        if (null != groupDescriptor) {
          final LayerAssignment.IndexHolder indexHolder = (LayerAssignment.IndexHolder)indexMap.get(currNode);
          groupDescriptor.setLayer(new Integer(indexHolder.getIndex()));
        }
      }

    }
    // The node map is released only on paths that created it; an early return happens before
    // creation.
    graph.disposeNodeMap(indexMap);
  }

  /**
   * Performs the layout operation after setting up an appropriate environment.
   * Uses {@link LayoutFlags#layoutGraph(LayoutGraph)}.
   *
   * @param graph the graph to layout.
   */
  public void layoutGraph(final LayoutGraph graph)
  {
    // A null graph is ignored without doing anything.
    if (graph == null) {
      return;
    }

    assignGroupIndices(graph);

    final LayoutFlags coreLayouter = getCoreLayouter();
    
    // Configure layout engine
    configureCoreLayouter(graph, coreLayouter);

    // Layout graph
    
    // supply layout engine with the settings as default value...
    final DataProvider gi = graph.getDataProvider(LayoutFlags.GROUPING_DATA_KEY);
    final DataProvider gdpMapper;
    if (gi == null) {
      // Without a user provider, the shared settings object becomes the grouping data for every
      // node, so the core layouter never sees a missing value.
      gdpMapper = DataFactory.createDataProvider(getSettings());
    } else {
      graph.removeDataProvider(LayoutFlags.GROUPING_DATA_KEY);
      // A user-supplied provider is removed and wrapped so nodes it leaves unmapped fall back to
      // the shared settings; the original is put back in the finally block.
      gdpMapper = new DefaultingMapper(gi, getSettings());
    }
    graph.setDataProvider(LayoutFlags.GROUPING_DATA_KEY, gdpMapper);

    // supply layout engine with node data as default value...
    final DataProvider nd = graph.getDataProvider(LayoutFlags.NODE_DATA_KEY);
    final DataProvider ndpMapper;
    if (nd == null) {
      // Without a user provider, every node gets the same default node data.
      ndpMapper = DataFactory.createDataProvider(getNodeDataProvider());
    } else {
      graph.removeDataProvider(LayoutFlags.NODE_DATA_KEY);
      // Wraps the user's node data so unmapped nodes get the default node data provider; the
      // original is restored after the layout.
      ndpMapper = new DefaultingMapper(nd, getNodeDataProvider());
    }
    graph.setDataProvider(LayoutFlags.NODE_DATA_KEY, ndpMapper);

    DataProvider savedGroupNodesMap = null;
    // Outside sequential mode the saved group data is hidden from the core layouter during the run
    // and restored afterwards, even when the layout throws.
    if (getIntegrationMode() != MODE_SEQUENTIAL)
    {
      savedGroupNodesMap = graph.getDataProvider(savedGroupKey);
      graph.removeDataProvider(savedGroupKey);
    }

    // The finally block removes the temporary mappers and puts back each provider that was present
    // before, so an exception in the core layout still leaves the graph's providers as they were.
    try {
      coreLayouter.layoutGraph(graph);
    } finally {
      // Clean up...
      graph.removeDataProvider(LayoutFlags.GROUPING_DATA_KEY);
      if (null != gi) {
        graph.setDataProvider(LayoutFlags.GROUPING_DATA_KEY, gi);
      }
      graph.removeDataProvider(LayoutFlags.NODE_DATA_KEY);
      if (null != nd) {
        graph.setDataProvider(LayoutFlags.NODE_DATA_KEY, nd);
      }
      if (getIntegrationMode() != MODE_SEQUENTIAL)
      {
        if (null != savedGroupNodesMap) {
          graph.setDataProvider(savedGroupKey, savedGroupNodesMap);
        }
      }
      // Runs last so that decorators added in configureCoreLayouter are removed and the saved
      // orthogonal keys are put back.
      restoreCoreLayouter(graph, coreLayouter);
    }
  }
  
  /**
   * Data provider that answers from the wrapped provider and returns the fixed default wherever
   * the wrapped provider yields null.
   */
  private static final class DefaultingMapper extends Filter
  {
    private final DataProvider mapper;
    private final Object defaultValue;

    public DefaultingMapper(final DataProvider mapper, final Object defaultValue)
    {
      this.mapper = mapper;
      this.defaultValue = defaultValue;
    }

    public Object get(final Object dataHolder)
    {
      final Object value = mapper.get(dataHolder);
      return (value == null) ? defaultValue : value;
    }
  }
  
  /**
   * Installs the edge decorators and the options for one run; every change to the decorator or the
   * saved keys here must be undone in restoreCoreLayouter.
   */
  protected void configureCoreLayouter(final LayoutGraph graph, final LayoutFlags coreLayouter)
  {
    // configure edge router
    if (coreLayouter.getDecorator() == null) {
      // The flag is set only here and never cleared, so once a run starts without a decorator,
      // every later restore drops the decorator back to null.
      defaultEdgeRouterUsed = true;

      // A port assignment decorator is added only when one of the port or step data providers is
      // registered on the graph.
      if (graph.getDataProvider(PortRoute.PORT_ROUTE_KEY) != null ||
          graph.getDataProvider(StepFactory.SUPPORT_KEY) != null ||
          graph.getDataProvider(StepFactory.ROUTE_DATA_KEY) != null)
      {
        final PortAssignments pa = new PortAssignments();
        pa.setPortData(getPortData());
        coreLayouter.setDecorator(pa);
      }
    }
    // The instanceof test keeps a second run from wrapping the optimizer inside another one.
    if (pathOptimizationEnabled && !(coreLayouter.getDecorator() instanceof PathOptimizer)) {
      coreLayouter.setDecorator(new PathOptimizer(coreLayouter.getDecorator()));
    }
    if (orthogonalRouting && !(coreLayouter.getDecorator() instanceof OrthogonalRouter)) {
      // The two saved providers are held in fields and hidden from the graph while the orthogonal
      // router runs; restoreCoreLayouter puts them back and clears the fields.
      savedFirstKey = graph.getDataProvider(LayoutKeys.FIRST_SAVED_KEY);
      graph.removeDataProvider(LayoutKeys.FIRST_SAVED_KEY);
      savedSecondKey = graph.getDataProvider(LayoutKeys.SECOND_SAVED_KEY);
      graph.removeDataProvider(LayoutKeys.SECOND_SAVED_KEY);
      // Wraps whatever decorator is in place at this point, so with path optimization also on, the
      // router sits outside the optimizer.
      coreLayouter.setDecorator(new OrthogonalRouter(coreLayouter.getDecorator()));
    }

    // configure layout core
    coreLayouter.setTimeLimit(getTimeLimit());

    coreLayouter.putOption("DefaultEdgeRouter.defaultMinLayerDistance", new Double(defaultMinLayerDistance));
    coreLayouter.putOption("DefaultEdgeRouter.minimumEdgeDistance", new Double(getSettings().getMinimumEdgeDistance()));

    coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled",
                           (!isRecursiveGroupLayeringEnabled()) ? Boolean.FALSE : Boolean.TRUE);

    // Inter edge promotion follows the recursive group layering flag only when no Boolean option
    // is already set, so an explicit setting is kept.
    if (!(coreLayouter.getOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled") instanceof Boolean)) {
      coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled",
                             isRecursiveGroupLayeringEnabled() ? Boolean.TRUE : Boolean.FALSE);
    }
    // Group node edges are considered by default; strategy 4 sets this option to FALSE beforehand,
    // and that value is kept.
    if (!(coreLayouter.getOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges") instanceof Boolean)) {
      coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", Boolean.TRUE);
    }

    coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment", new Byte(getAlignment()));
    coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled",
                           isCompactionEnabled() ? Boolean.TRUE : Boolean.FALSE);
    coreLayouter.putOption("y.layout.hierarchic.incremental.HierarchicLayouter.useAspectRatioLayerer",
                           (layeringPolicy == POLICY_FIRST) ? Boolean.TRUE : Boolean.FALSE);

    // Grouped graphs, or graphs with edge layout data, get their core layerer wrapped in a
    // ChangeNotifier in incremental mode, unless it is one already.
    boolean incrementalHint = (GroupingData.isGrouped(graph) || graph.getDataProvider(EdgeLayout.EDGE_LAYOUT_KEY) != null);

    switch (getIntegrationMode()) {
      case MODE_SEQUENTIAL:
        coreLayouter.setLayerer(getLayerer());
        coreLayouter.setSequencer(getSequencer());
        break;
      case MODE_INCREMENTAL:
      // Any mode other than sequential takes this branch, though setIntegrationMode only allows
      // the two known values.
      default:
        if (incrementalHint && !(getCoreLayerer() instanceof ChangeNotifier))
        {
          coreLayouter.setLayerer(new ChangeNotifier(getCoreLayerer()));
        } else
        {
          coreLayouter.setLayerer(getCoreLayerer());
        }
        coreLayouter.setSequencer(getCoreSequencer());
        break;
    }
  }

  /**
   * Reverses configureCoreLayouter. When no decorator was set at the start of the run, the
   * decorator is simply reset to null. Otherwise the optimizer and router wrappers are removed
   * from the outside in.
   */
  protected void restoreCoreLayouter(final LayoutGraph graph, final LayoutFlags coreLayouter)
  {
    // restore edge router...
    if (defaultEdgeRouterUsed) {
      coreLayouter.setDecorator(null);
    } else {
      if (orthogonalRouting && coreLayouter.getDecorator() instanceof OrthogonalRouter) {
        coreLayouter.setDecorator(((OrthogonalRouter)coreLayouter.getDecorator()).getWrapped());
      }
      if (pathOptimizationEnabled && coreLayouter.getDecorator() instanceof PathOptimizer) {
        coreLayouter.setDecorator(((PathOptimizer)coreLayouter.getDecorator()).getWrapped());
      }
    }

    if (savedFirstKey != null) {
      graph.setDataProvider(LayoutKeys.FIRST_SAVED_KEY, savedFirstKey);
      savedFirstKey = null;
    }
    if (savedSecondKey != null) {
      graph.setDataProvider(LayoutKeys.SECOND_SAVED_KEY, savedSecondKey);
      savedSecondKey = null;
    }
  }

  /**
   * Calls {@link LayoutFlags#getGraphContext()}.
   *
   * @return the {@link GraphContext} of the core layouter.
   */
  public GraphContext getGraphContext()
  {
    return getCoreLayouter().getGraphContext();
  }

  /**
   * Calls {@link LayoutFlags#getNodeGroupData(LayoutGraph)}.
   *
   * @param graph the graph to retrieve the memento for.
   * @return the memento for the specified graph.
   */
  public SequenceMemento getNodeGroupData(final LayoutGraph graph)
  {
    return getCoreLayouter().getNodeGroupData(graph);
  }

  /**
   * Calls {@link LayoutFlags#getEdgeLayoutFor(Graph)}.
   *
   * @param decomposedEdge the graph to create an edge layout for.
   * @return the {@link EdgeLayout} created by the core layouter.
   */
  public EdgeLayout getEdgeLayoutFor(final Graph decomposedEdge)
  {
    return getCoreLayouter().getEdgeLayoutFor(decomposedEdge);
  }

  //  Delegate Properties

  /**
   * Returns the core layerer that this layouter uses internally.
   * @return the core layerer that this layouter uses internally.
   * @see #setCoreLayerer(Layerer)
   */
  public Layerer getCoreLayerer()
  {
    return coreLayerer;
  }

  /**
   * Sets the core layerer that this layouter uses internally.
   *
   * @param layerer the new layerer to be used internally.
   * @throws NullPointerException if <code>layerer</code> is <code>null</code>.
   * @see #getCoreLayerer()
   */
  public void setCoreLayerer(final Layerer layerer)
  {
    if (layerer == null)
      throw new NullPointerException();
    this.coreLayerer = layerer;
  }

  /**
   * Returns the core sequencer that this layouter uses internally.
   * @return the core sequencer that this layouter uses internally.
   * @see #setCoreSequencer(LayoutAlgorithm)
   */
  public LayoutAlgorithm getCoreSequencer()
  {
    return coreSequencer;
  }

  /**
   * Sets the core sequencer that this layouter uses internally.
   *
   * @param sequencer the new sequencer to be used internally.
   * @throws NullPointerException if <code>sequencer</code> is <code>null</code>.
   * @see #getCoreSequencer()
   */
  public void setCoreSequencer(final LayoutAlgorithm sequencer)
  {
    if (sequencer == null)
      throw new NullPointerException();
    this.coreSequencer = sequencer;
  }

  /**
   * Returns the {@link EdgeRouter} that this layouter uses internally.
   * @see EdgeRouter
   */
  public EdgeRouter getEdgeRouter()
  {
    return getCoreLayouter().getEdgeRouter();
  }

  /**
   * Sets the {@link EdgeRouter} that this layouter uses internally.
   * @see EdgeRouter
   */
  public void setEdgeRouter(final EdgeRouter router)
  {
    if (router == null)
      throw new NullPointerException();
    getCoreLayouter().setEdgeRouter(router);
  }

  /**
   * Returns the layerer that this layouter had set in
   * {@link #setLayerer(Layerer)}.
   * @return the layerer that this layouter had set.
   */
  public Layerer getLayerer()
  {
    // The default layerer and sequencer are created on first call and used only in sequential
    // mode.
    if (layerer == null) {
      layerer = new DefaultLayerer();
    }
    return layerer;
  }

  /**
   * Specifies the layerer that this layouter uses. This instance of
   * {@link Layerer} is only used if {@link #getIntegrationMode()}
   * returns {@link #MODE_SEQUENTIAL}.
   *
   * The default is the {@link DefaultLayerer}.
   *
   * @param layerer the layerer to be used internally.
   * @see #getLayerer()
   */
  public void setLayerer(final Layerer layerer)
  {
    if (layerer == null)
      throw new NullPointerException();
    this.layerer = layerer;
  }

  /**
   * Returns the sequencer that this layouter had set in
   * {@link #setSequencer(LayoutAlgorithm)}.
   * @return the sequencer that this layouter had set.
   */
  public LayoutAlgorithm getSequencer()
  {
    if (sequencer == null) {
      sequencer = new DefaultSequencer();
    }
    return sequencer;
  }

  /**
   * Specifies the sequencer that this layouter uses.
   *
   * <p>
   * This instance of {@link LayoutAlgorithm} is only used if {@link #getIntegrationMode()}
   * returns {@link #MODE_SEQUENTIAL}.
   * </p>
   *
   * The default is the {@link DefaultSequencer}.
   *
   * @param sequencer the sequencer to be used internally.
   * @see #getSequencer()
   */
  public void setSequencer(final LayoutAlgorithm sequencer)
  {
    if (sequencer == null)
      throw new NullPointerException();
    this.sequencer = sequencer;
  }

  /**
   * Returns the mode of integration specified in {@link #setIntegrationMode(byte)}.
   * @return the mode of integration.
   */
  public byte getIntegrationMode()
  {
    return integrationMode;
  }

  /**
   * Specifies the mode of integration.
   * With {@link #MODE_SEQUENTIAL} the layerer and sequencer of this layouter are used,
   * with {@link #MODE_INCREMENTAL} the core layerer and core sequencer.
   *
   * @param mode the new mode of integration.
   * @throws IllegalArgumentException if the mode is unknown.
   */
  public void setIntegrationMode(final byte mode)
  {
    switch (mode) {
      case MODE_INCREMENTAL:
      case MODE_SEQUENTIAL:
        this.integrationMode = mode;
        return;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Creates a new settings instance that will be used internally.
   * By default, returns an instance of {@link HierarchicSettings}.
   *
   * @return a new settings instance that will be used internally.
   */
  protected HierarchicSettings createSettings()
  {
    return new HierarchicSettings();
  }

  /**
   * Returns the settings instance that this layouter uses.
   *
   * @return the settings instance that this layouter uses.
   */
  public HierarchicSettings getSettings()
  {
    if (settings == null) {
      settings = createSettings();
    }
    return settings;
  }

  /**
   * Sets the settings instance that this layouter uses.
   *
   * @param settings the instance to be used.
   * @throws NullPointerException if <code>settings</code> is <code>null</code>.
   */
  public void setSettings(final HierarchicSettings settings)
  {
    if (settings == null) {
      throw new NullPointerException();
    }
    this.settings = settings;
  }

  protected NodeDataProvider createNodeDataProvider()
  {
    return new NodeDataProvider();
  }

  /**
   * Returns the node data provider that this layouter uses as default node data.
   *
   * @return the node data provider.
   */
  public NodeDataProvider getNodeDataProvider()
  {
    if (nodeDataProvider == null) {
      nodeDataProvider = createNodeDataProvider();
    }
    return nodeDataProvider;
  }

  /**
   * Specifies the node data provider that this layouter uses as default node data.
   *
   * @param nodeDataProvider the new node data provider.
   */
  public void setNodeDataProvider(final NodeDataProvider nodeDataProvider)
  {
    if (nodeDataProvider == null) {
      throw new NullPointerException();
    }
    this.nodeDataProvider = nodeDataProvider;
  }

  // orders non-group descriptors before group descriptors
  private static class LayerOrderComparator implements Comparator, Sorter.Ordering
  {
    public int compare(final Object node1, final Object node2)
    {
      final Partition n1 = (Partition)node1;
      final Partition n2 = (Partition)node2;
      if (n1.isGroup()) {
        return (n2.isGroup()) ? 0 : 1;
      } else {
        return (n2.isGroup()) ? -1 : n1.compareTo(node2);
      }
    }
  }
}
