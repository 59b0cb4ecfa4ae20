/*
 * Reset step that clears the feature's grid and attaches it to the graph again; it does nothing
 * while the feature holds no grid, for example before the installer has run.
 */
package layout.force;

class GridResetter implements ForceUpdater
{
  private final NodeGridFeature owner;

  GridResetter(NodeGridFeature owner)
  {
    this.owner = owner;
  }

  public void apply(EntityRecord record, LayoutGraphData context)
  {
    if(NodeGridFeature.getGrid(owner) == null) {
      return;
    }
    NodeGridFeature.getGrid(owner).reset();
    NodeGridFeature.getGrid(owner).attach(context.getGraph());
  }
}
