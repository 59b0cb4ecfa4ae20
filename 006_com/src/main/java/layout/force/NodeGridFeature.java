package layout.force;

import app.linked.DataProvider;
import app.layout.LayoutGraph;
import graph.layout.organic.force.grid.Grid;
import graph.layout.organic.force.grid.GridBuffer;

/**
 * This feature sets up a {@link Grid} and a {@link GridBuffer} if this
 * feature is added to a <code>GenericOrganicLayouter</code>. The added
 * <code>Grid</code> is created by a {@link NodeGridInstaller}.
 * @see NodeGridInstaller
 */
public class NodeGridFeature extends Feature
{
  /**
   * The DataProvider key that makes the current Grid queryable during the
   * layout iterations. The value obtained from createValue() on the
   * corresponding DataProvider instance is a Grid.
   */
  public static final Object KEY = "NodeGridFeature.DP_KEY_NODE_GRID";

  /**
   * The grid and its buffer are set later by the installer and stay null until then.
   */
  private Grid grid;
  private int gridSize;
  private GridBuffer gridBuffer;  

  /**
   * Creates a new NodeGridFeature instance.
   */
  public NodeGridFeature()
  {
    // The default grid is 300 by 300.
    this(300);
  }

  /**
   * Creates a new NodeGridFeature instance for a Grid with the dimension
   * <code>gridSize * gridSize</code>.
   * @param gridSize The dimension (quadratic)
   */
  public NodeGridFeature(int gridSize)
  {
    this.gridSize = gridSize;
  }

  /**
   * Registers an installer, a resetter and a remover that all share this feature's state.
   */
  public void configure(LayoutConfigurator configurator)
  {
    super.configure(configurator);
    configurator.addInstaller(new NodeGridInstaller(this));
    configurator.addResetter(new GridResetter(this));
    configurator.addRemover(new GridRemover(this));
  }

  /**
   * Returns the Grid instance associated with a NodeMap.
   * @see #KEY
   */
  public static Grid getGrid(NodeMap map)
  {
    return getGrid(map.getGraph());
  }

  /**
   * Returns the Grid instance associated with a LayoutGraph.
   * @see #KEY
   */
  public static Grid getGrid(LayoutGraph g)
  {
    // The data provider is only present after NodeGridInstaller has run and before GridRemover has
    // run.
    DataProvider dp = g.getDataProvider(KEY);
    if(dp == null) {
      throw new IllegalStateException("No DataProvider containing the grid " +
                                        "found." +
                                        "Has the feature NodeGridFeature" +
                                        " been added to the GenericOrganicLayouter?");
    }
    // The grid does not depend on any node, so the key passed in is null.
    return (Grid) dp.createValue(null);
  }

  /**
   * These static accessors let the helper classes in this package share state without public
   * setters.
   */
  static Grid setGrid(NodeGridFeature f, Grid grid)
  {
    f.grid = grid; return grid;
  }

  static int getGridSize(NodeGridFeature f)
  {
    return f.gridSize;
  }

  static Grid getGrid(NodeGridFeature f)
  {
    return f.grid;
  }

  static GridBuffer setGridBuffer(NodeGridFeature f, GridBuffer b)
  {
    f.gridBuffer = b; return b;
  }

  static GridBuffer getGridBuffer(NodeGridFeature f)
  {
    return f.gridBuffer;
  }
}
