package layout.force;

import app.linked.DataProvider;
import app.layout.LayoutGraph;

import java.util.Collections;
import java.util.List;

/**
 * Resolves the list that a DataProvider of the layout graph associates with
 * a node. An empty list is returned if there is no such DataProvider or no
 * list for the node.
 */
abstract class DataListResolver extends ResolverBase {
  /**
   * A missing provider and a null list both give the shared immutable empty list, so callers must
   * not change the result.
   */
  protected List getNodeList(NodeData n, EntityRecord er) {
    DataProvider dp = getProvider(er.getMap().getGraph());
    if (dp == null) {
      return Collections.EMPTY_LIST;
    }
    // The provider's value is cast to List here, so any other type causes a ClassCastException.
    List l = (List) dp.createValue(n.getNode());
    if (l == null) {
      return Collections.EMPTY_LIST;
    } else {
      return l;
    }
  }

  protected abstract DataProvider getProvider(LayoutGraph graph);
}
