/*
 * Teardown step that detaches the feature's GridBuffer from the layout graph and drops the
 * DataProvider registered under NodeGridFeature.KEY.
 */
package layout.force;

class GridRemover implements ForceUpdater
{
  private final NodeGridFeature owner;

  GridRemover(NodeGridFeature owner)
  {
    this.owner = owner;
  }

  public void apply(EntityRecord record, LayoutGraphData context)
  {
    context.getGraph().removeGridBuffer(NodeGridFeature.getGridBuffer(owner));
    context.getGraph().removeDataProvider(NodeGridFeature.KEY);
  }
}
