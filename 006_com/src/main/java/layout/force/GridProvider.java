/*
 * DataProvider whose value ignores the node passed in and returns the Grid currently stored in the
 * installer's feature, so every query sees the most recently set grid.
 */
package layout.force;

import graph.transform.ProviderBase;

class GridProvider extends ProviderBase
{
  private final NodeGridInstaller owner;

  GridProvider(NodeGridInstaller owner)
  {
    this.owner = owner;
  }

  public Object createValue(Object dataHolder)
  {
    return NodeGridFeature.getGrid(NodeGridInstaller.getFeature(owner));
  }
}
