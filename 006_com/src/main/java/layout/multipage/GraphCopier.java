/*
 * Extends the superclass's structural copy by carrying each element's model data over to its copy
 * through the owner's context. Nodes and edges get new TreeEntry or EdgeDataHolder wrappers built
 * from the originals. Labels and ports get value wrappers. Graph-level data providers that are not
 * reserved are wrapped in FallbackDataMap instances on the target.
 */
package layout.multipage;

import app.layout.BatchHolder;
import app.layout.DefaultCopyFactory;
import app.layout.NodeLabel2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

import java.util.HashSet;

class GraphCopier extends DefaultCopyFactory
{
  private boolean keepData;
  private HashSet copiedNodes;
  private final Graph2 owner;

  public GraphCopier(Graph2 owner, boolean keepData)
  {
    this(owner, keepData, null);
  }

  public GraphCopier(Graph2 owner, boolean keepData, HashSet copiedNodes)
  {
    this.owner = owner;
    this.keepData = keepData;
    this.copiedNodes = copiedNodes;
  }

  public Node3 copyNode(Graph source, Node3 node)
  {
    Node3 nn = super.copyNode(source, node);

    // When tracking is on, a copy joins the set only if its original was already in it, so the set
    // ends up holding both.
    if (copiedNodes != null && copiedNodes.contains(node))
    {
      copiedNodes.add(nn);
    }

    TreeItem gni =
        owner.getContext().getNodeData(node);
    owner.getContext().putNodeData(nn, new TreeEntry(nn, gni));

    // With keepData, the copy is indexed under the original's data value, so the copy becomes the
    // node recorded for that value.
    if (keepData)
    {
      owner.getContext().indexNode(nn, gni.getData());
    }
    Graph2.copyAttributes(node, nn);
    return nn;
  }

  protected NodeLabel2 copyLabel(NodeLabel2 column)
  {
    NodeLabel2 nc = super.copyLabel(column);

    LabelInfo ci = owner.getContext().getLabelInfo(column);
    owner.getContext().putCellValue(nc, new ColumnCellValue(nc, ci));
    return nc;
  }

  protected BatchHolder copyPort(BatchHolder c)
  {
    BatchHolder nc = super.copyPort(c);

    ValueProvider ei = owner.getContext().getPortInfo(c);
    owner.getContext().putPortValue(nc, new EdgeItemValue(nc, ei));
    return nc;
  }

  public Edge copyEdge(Graph source, Node3 ns, Node3 nt, Edge edge)
  {
    Edge ne = super.copyEdge(source, ns, nt, edge);

    EdgeInfo ei =
        owner.getContext().getEdgeInfo(edge);
    owner.getContext().putEdgeData(ne, new EdgeDataHolder(ne, ei));

    // As with nodes, the edge copy is indexed under the value returned by the original info's
    // getKey.
    if (keepData)
    {
      owner.getContext().indexEdge(ne, ei.getKey());
    }
    Graph2.copyAttributes(edge, ne);
    return ne;
  }

  public void copyGraph(Graph source, Graph target)
  {
    super.copyGraph(source, target);

    Object[] keys = source.dataKeys();
    for (int i=0; i< keys.length; i++)
    {
      // Keys in Graph2's reserved set are skipped. Every other source provider is wrapped and
      // registered on the target under the same key.
      if (!Graph2.reservedKeys().contains(keys[i]))
      {
        DataProvider odata =
          source.getDataProvider(keys[i]);

        FallbackDataMap dm =
          new FallbackDataMap(owner, odata);
        target.addDataProvider(keys[i], dm);
      }
    }
  }
}
