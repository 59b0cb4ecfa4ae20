/*
 * Layout listener that updates the changed node's grid entries on each layoutChanged event:
 * updateLower receives minX, minY and centerY, and updateUpper receives maxX, maxY and centerX. It
 * looks the grid up through the feature each time, so it follows a replaced grid.
 */
package layout.force;

class GridUpdater implements LayoutListener
{
  private final NodeGridInstaller owner;

  GridUpdater(NodeGridInstaller owner)
  {
    this.owner = owner;
  }

  public void layoutChanged(LayoutEvent ev)
  {
    NodeGridFeature.getGrid(NodeGridInstaller.getFeature(owner)).updateLower(ev.getNode().getNode(),
      ev.getMinX(), ev.getMinY(), ev.getCenterY());
    NodeGridFeature.getGrid(NodeGridInstaller.getFeature(owner)).updateUpper(ev.getNode().getNode(),
      ev.getMaxX(), ev.getMaxY(), ev.getCenterX());
  }
}
