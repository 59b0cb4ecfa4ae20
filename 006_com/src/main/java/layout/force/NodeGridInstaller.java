package layout.force;

import graph.layout.organic.force.grid.Grid;
import graph.layout.organic.force.grid.GridBuffer;

/**
 * Installs a Grid that allows to efficiently query the area around a given
 * node. The installed <code>Grid</code> is available as a DataProvider with
 * the key {@link NodeGridFeature#KEY} after this class' apply() method has
 * been called, and it is updated whenever the layout changes.
 * @see NodeGridFeature
 */
class NodeGridInstaller implements ForceUpdater
{
  private final NodeGridFeature owner;

  NodeGridInstaller(NodeGridFeature owner)
  {
    this.owner = owner;
  }

  /**
   * The grid must exist before the buffer and the provider are created, because both read it from
   * the owner.
   */
  public void apply(EntityRecord record, LayoutGraphData context)
  {
    // The grid is square, using the owner's size for both dimensions.
    NodeGridFeature.setGrid(owner, new Grid(NodeGridFeature.getGridSize(owner),
            NodeGridFeature.getGridSize(owner), new NodeWidthProvider(this, context)));
    NodeGridFeature.getGrid(owner).attach(context.getGraph());
    NodeGridFeature.setGridBuffer(owner, new GridBuffer(NodeGridFeature.getGrid(owner)));
    context.getGraph().addGridBuffer(NodeGridFeature.getGridBuffer(owner));
    context.getGraph().addDataProvider(NodeGridFeature.KEY, new GridProvider(this));
    // The listener keeps the grid up to date each time a node moves.
    context.addLayoutListener(new GridUpdater(this));
  }

  static NodeGridFeature getFeature(NodeGridInstaller installer)
  {
    return installer.owner;
  }
}
