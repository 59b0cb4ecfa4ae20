/*
 * Builds lookup tables from a Diagram in one pass in the constructor, using the diagram's id data
 * providers. These tables hold node data, label values, edge data, port values, and maps from ids
 * to nodes and edges. Afterwards the model answers data lookups, creates nodes and edges in a
 * graph supplied later through setGraph, and binds data objects to them. Binding copies attributes
 * from nodes or edges registered through indexNode and indexEdge. Label and port arrays are
 * changed by building new arrays and handing them back to the SimpleGraph held as the element's
 * value.
 */
package layout.multipage;

import app.layout.BatchHolder;
import app.layout.Diagram;
import app.layout.NodeLabel2;
import app.layout.SimpleGraph;
import app.layout.align.GroupHelper;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.transform.DataFactory;

import java.util.HashMap;

/**
 *  creates a table of node and Edge data from an Diagram.
 */
public class GraphModel implements app.layout.multipage.DataFactory
{
  /**
   * Maps each edge to its EdgeInfo; this table is created only after the node loop in the
   * constructor.
   */
  private EdgeMap layoutCache;
  private TypedStore labelTable;
  private HashMap columnValues;
  private HashMap portValues;
  /**
   * Maps NODE_ID_KEY values to nodes of the source diagram; when an id repeats, the last node
   * visited wins.
   */
  private HashMap nodeByKey;
  /**
   * Filled only by indexNode and read by findNode.
   */
  private HashMap reverseNodes;
  private HashMap reverseEdges;
  /**
   * Keyed by the EDGE_LABEL_ID_KEY value of each edge, not by EDGE_ID_KEY.
   */
  private HashMap edgeByKey;
  /**
   * Target for newNode and newEdge; it stays null until setGraph is called.
   */
  private Diagram graph;

  /**
   * Records the attribute each node or edge was bound to, so a bound element can itself serve as
   * the attribute of a later bind.
   */
  private HashMap valueMap;

  private Graph2 context;

  /**
   *  builds the node, cell, edge and port data tables of a Diagram.
   */
  GraphModel(Diagram g, Graph2 context)
  {
    this.context = context;
    valueMap = new HashMap();

    labelTable = DataFactory.createStore();
    columnValues = new HashMap();

    nodeByKey = new HashMap();
    reverseNodes = new HashMap();
    reverseEdges = new HashMap();

    GroupHelper helper = new GroupHelper(g);

    // NODE_ID_KEY and NODE_LABEL_ID_KEY providers are used without a null check, so the diagram
    // must carry them; only the cluster provider may be absent.
    DataProvider nodeID =
      g.getDataProvider(Graph2.NODE_ID_KEY);
    DataProvider nodeLabelID =
      g.getDataProvider(Graph2.NODE_LABEL_ID_KEY);
    DataProvider nodeClusterID =
      g.getDataProvider(Graph2.NODE_CLUSTER_ID_KEY);

    NodeCursor nc;
    for ( nc = g.getNodeCursor(); nc.valid(); nc.next())
    {
      Node3 node = nc.node();

      Object key = nodeID.get(node);
      nodeByKey.put(key, node);

      Object clusterId =
        (nodeClusterID == null) ? null : nodeClusterID.get(node);

      Boolean group =
        helper.getGroup(node);

      putNodeData(node, new TreeEntry(
        node, key, group, clusterId, this));

      NodeLabel2 labels[] = g.getNodeLabels(node);
      for (int i = 0; i< labels.length; i++)
      {
        NodeLabel2 column = labels[i];
        Object columnID = nodeLabelID.get(column);
        putCellValue(column,
          new ColumnCellValue(column, columnID));
      }
    }
    // Called once, after every getGroup lookup in the node loop.
    helper.finish();

    // The edge and port tables are created only here, so putEdgeData and putPortValue would do
    // nothing if called during the node loop.
    layoutCache = DataFactory.createEdgeMap();
    portValues = new HashMap();

    edgeByKey = new HashMap();

    DataProvider edgeID =
      g.getDataProvider(Graph2.EDGE_ID_KEY);
    DataProvider edgeLabelID =
      g.getDataProvider(Graph2.EDGE_LABEL_ID_KEY);

    EdgeCursor ec;
    for ( ec = g.getEdgeCursor(); ec.valid(); ec.next())
    {
      Edge edge = ec.edge();

      // The edge key comes from the label id provider, while the holder stores the EDGE_ID_KEY
      // value as its data, with style 0.
      Object o = edgeLabelID.get(edge);
      edgeByKey.put(o, edge);

      putEdgeData(edge, new EdgeDataHolder(edge, edgeID.get(edge), (byte) 0, this));

      BatchHolder ports[] = g.getEdgePorts(edge);
      for (int i = 0; i< ports.length; i++)
      {
        BatchHolder c = ports[i];
        Object pID = edgeLabelID.get(c);
        putPortValue(c,
          new EdgeItemValue(c, pID));
      }
    }
  }

  public Edge newEdge(Node3 source, Node3 target, Object attr)
  {
    // Uses getGraph, so setGraph must have been called first; a null attr leaves the edge unbound.
    Edge edge = getGraph().createEdge(source, target);

    if (attr != null)
    {
      bindEdge(edge, attr);
    }
    return edge;
  }

  public Node3 newNode(Object attr)
  {
    Node3 node = getGraph().createNode();
    if (attr != null)
    {
      bindNode(node, attr);
    }
    return node;
  }

  /**
   *  add a cell to a node
   */
  public void appendCell(NodeLabel2 cell, Node3 node)
  {
    // Acts only when the node's value is a SimpleGraph, otherwise nothing changes. For example,
    // with two labels the new array has three entries and the cell sits at index 2.
    if (node.getValue() instanceof SimpleGraph)
    {
      NodeLabel2 old[] =
        ((SimpleGraph) node.getValue()).getLabels(node);
      NodeLabel2 n[] = new NodeLabel2[old.length+1];
      System.arraycopy(old,0,n, 0, old.length);
      n[old.length] = cell;
      ((SimpleGraph) node.getValue()).setLabels(node, n);
    }
  }


  /**
   *  add a port to an Edge
   */
  public void appendPort(BatchHolder port, Edge edge)
  {
    if (edge.getValue() instanceof SimpleGraph)
    {
      BatchHolder old[] =
        ((SimpleGraph) edge.getValue()).getPorts(edge);
      BatchHolder n[] = new BatchHolder[old.length+1];
      System.arraycopy(old,0,n, 0, old.length);
      n[old.length] = port;
      ((SimpleGraph) edge.getValue()).setPorts(edge, n);
    }
  }

  /**
   *  remove a cell from a node
   */
  public boolean removeCell(NodeLabel2 cell, Node3 node)
  {
    boolean found = false;

    if (node.getValue() instanceof SimpleGraph)
    {
      NodeLabel2 old[] =
        ((SimpleGraph) node.getValue()).getLabels(node);

      ChainList list = new ChainList();

      // Every label equal to cell is dropped, so duplicates all go. The remaining labels keep
      // their order in the ChainList and are then copied into an array of exactly the right size.
      for (int i = 0; i< old.length; i++)
      {
        boolean remove =
          old[i].equals(cell);

        if (!remove)
        {
          list.add(old[i]);
          found = true;
        }
      }

      NodeLabel2 n[] = new NodeLabel2[list.size()];

      int j = 0;
      for (Cursor2 c = list.newCursor(); c.hasCurrent(); c.advance())
      {
        n[j++] = (NodeLabel2) c.current();
      }

      ((SimpleGraph) node.getValue()).setLabels(node, n);
    }

    return found;
  }

  /**
   *  remove a port from an Edge
   */
  public boolean removePort(BatchHolder port, Edge edge)
  {
    boolean found = false;
    if (edge.getValue() instanceof SimpleGraph)
    {
      BatchHolder old[] =
        ((SimpleGraph) edge.getValue()).getPorts(edge);

      ChainList list = new ChainList();

      // Same rebuild as removeCell, applied to the edge's ports.
      for (int i = 0; i< old.length; i++)
      {
        boolean remove =
          old[i].equals(port);

        if (!remove)
        {
          list.add(old[i]);
          found = true;
        }
      }

      BatchHolder n[] = new BatchHolder[list.size()];

      int j = 0;
      for (Cursor2 c = list.newCursor(); c.hasCurrent(); c.advance())
      {
        n[j++] = (BatchHolder) c.current();
      }

      ((SimpleGraph) edge.getValue()).setPorts(edge, n);
    }
    return found;
  }


  /**
   *  binds a data Object attribute to a node
   */
  void bindNode(Node3 node, Object attr)
  {
    valueMap.put(node, attr);

    // If attr is not a node id, the code follows the chain of bindings. If attr was itself bound
    // earlier, node is rebound to that value, recursing until an id or an unbound object is
    // reached. Otherwise attributes are copied from the node indexed under attr. Example: after
    // bindNode(a, "x"), the call bindNode(b, a) stores b→a, then recurses and stores b→"x".
    if (findNodeByKey(attr) == null)
    {
      if (lookupBinding(attr) != null)
      {
        bindNode(node, lookupBinding(attr));
      }
      else
      {
        Node3 n = findNode(attr);
        Graph2.copyAttributes(n, node);
      }
    }
  }

  /**
   *  binds a data Object attribute to an edge
   */
  void bindEdge(Edge edge, Object attr)
  {
    valueMap.put(edge, attr);

    // Resolves the same way as bindNode, using edge keys, edge bindings and the edge index.
    if (findEdgeByKey(attr) == null)
    {
      if (lookupBinding(attr) != null)
      {
        bindEdge(edge, lookupBinding(attr));
      }
      else
      {
        Edge n = findEdge(attr);
        Graph2.copyAttributes(n, edge);
      }
    }
  }

  Object lookupBinding(Object key)
  {
    return valueMap.get(key);
  }

  public Diagram getGraph()
  {
    return graph;
  }

  public Graph2 getContext()
  {
    return context;
  }

  void setGraph(Diagram g)
  {
    graph = g;
  }

  void indexNode(Node3 node, Object id)
  {
    reverseNodes.put(id, node);
  }

  void indexEdge(Edge edge, Object id)
  {
    reverseEdges.put(id, edge);
  }

  public Node3 findNode(Object attr)
  {
    return (Node3) reverseNodes.get(attr);
  }

  public Edge findEdge(Object attr)
  {
    return (Edge) reverseEdges.get(attr);
  }

  Object getValue(Node3 node)
  {
    if (node == null) return null;
    return getNodeData(node).getData();
  }

  public Node3 findNodeByKey(Object key)
  {
    // A null key returns null without a lookup, so a null id stored by the constructor is never
    // matched.
    if (key == null) return null;
    return (Node3) nodeByKey.get(key);
  }

  public Edge findEdgeByKey(Object key)
  {
    if (key == null) return null;
    return (Edge) edgeByKey.get(key);
  }

  public ValueProvider getPortInfo(BatchHolder port)
  {
    // The get methods return null when the table is missing or has no entry for the element.
    if (portValues != null)
    {
      return (ValueProvider) portValues.get(port);
    }
    return null;
  }

  public LabelInfo getLabelInfo(NodeLabel2 column)
  {
    if (columnValues != null)
    {
      return (LabelInfo) columnValues.get(column);
    }
    return null;
  }

  void putCellValue(NodeLabel2 column, LabelInfo info)
  {
    // The put methods skip the write silently while their table is missing.
    if (columnValues != null)
    {
      columnValues.put(column, info);
    }
  }

  void putPortValue(BatchHolder port, ValueProvider info)
  {
    if (portValues != null)
    {
      portValues.put(port, info);
    }
  }

  void putEdgeData(Edge edge, EdgeInfo info)
  {
    if (layoutCache != null)
    {
      layoutCache.set(edge, info);
    }
  }

  void putNodeData(Node3 node, TreeItem info)
  {
    if (labelTable != null)
    {
      labelTable.setObject(node, info);
    }
  }

  public TreeItem getNodeData(Node3 node)
  {
    if (labelTable != null)
    {
      return (TreeItem) labelTable.getObject(node);
    }
    return null;
  }

  public EdgeInfo getEdgeInfo(Edge edge)
  {
    if (layoutCache != null)
    {
      return (EdgeInfo) layoutCache.get(edge);
    }
    return null;
  }
}
