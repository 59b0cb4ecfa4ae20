/*
 * Accepts exactly the members of the given set, which is kept by reference rather than copied.
 */
package layout.multipage;

import java.util.HashSet;

class ItemSetFilter extends graph.transform.ValueMapper
{
  private final HashSet allowedItems;
  private final Graph2 owner;

  ItemSetFilter(Graph2 owner, HashSet allowedItems)
  {
    this.owner = owner;
    this.allowedItems = allowedItems;
  }

  public boolean accepts(Object node)
  {
    return allowedItems.contains(node);
  }
}
