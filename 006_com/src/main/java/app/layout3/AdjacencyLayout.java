/*
 * Grows the current edge selection into a set of related edges plus all of their end nodes, and
 * passes both sets to LayoutUtil.select. doLayout picks one of two strategies from the
 * group-selection flag. collectByEdges follows graph structure out from each selected edge.
 * collectRelated instead compares the values that two DataProviders, looked up under the source
 * and target keys, hold for edges. In either strategy the policy byte chooses the source side, the
 * target side, both sides, or the paired rule. When the selection is empty, LayoutUtil.select is
 * not called at all.
 */
package app.layout3;

import app.layout.PortConstraintKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import graph.transform.CopyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extends a selection of edges by related edges and their end nodes.
 */
public class AdjacencyLayout extends ModeTwoLayoutBase
{
  /**
   * Policy value that follows the source side: the outgoing edges of the 
   * source nodes, or the edges with an equal source key.
   * 
   * @see #setPolicy(byte)
   * @see #getPolicy()
   */
  public static final byte MODE_FIRST = 0x01;
  
  /**
   * Policy value that follows the target side: the incoming edges of the 
   * target nodes, or the edges with an equal target key.
   * 
   * @see #setPolicy(byte)
   * @see #getPolicy()
   */
  public static final byte MODE_SECOND = 0x02;
  
  /**
   * Policy value that combines {@link #MODE_FIRST} and {@link #MODE_SECOND}.
   * 
   * @see #setPolicy(byte)
   * @see #getPolicy()
   */
  public static final byte MODE_BOTH = 0x03;
  
  /**
   * Policy value that adds the edges between the same pair of nodes, or the 
   * edges that match both keys.
   * 
   * @see #setPolicy(byte)
   * @see #getPolicy()
   */
  public static final byte MODE_PAIRED = 0x04;
  
  /**
   * Holds one of the four MODE_ values and is MODE_BOTH by default. setPolicy rejects any other
   * byte, so a combination such as 5 (MODE_FIRST | MODE_PAIRED) cannot occur. MODE_FIRST and
   * MODE_SECOND are tested as bits, while MODE_PAIRED is tested by equality.
   */
  private byte policy;
  private boolean groupSelection;
  /**
   * collectRelated uses these keys to ask the source graph for DataProviders, and they are not
   * read when group selection is off. A key with no registered provider makes its side contribute
   * nothing.
   */
  private Object sourceKey;
  private Object targetKey;
  
  public AdjacencyLayout(final Graph sourceGraph)
  {
    this(sourceGraph, sourceGraph.getFactory());
  }
  
  public AdjacencyLayout(final Graph sourceGraph, 
                         final CopyFactory factory)
  {
    this(sourceGraph, factory, (Graph)factory.getGraph());
  }
  
  public AdjacencyLayout(final Graph sourceGraph, 
                         final CopyFactory factory, 
                         final Graph targetGraph)
  {
    super(sourceGraph, factory, targetGraph);
    this.policy = MODE_BOTH;
    this.sourceKey = PortConstraintKeys.sourceGroupKey;
    this.targetKey = PortConstraintKeys.targetGroupKey;
  }
  
  /**
   * Determines whether related edges are found through the source and target 
   * keys instead of through the end nodes. The default value is <code>false</code>.
   */
  public boolean getGroupSelection()
  {
    return this.groupSelection;
  }
  
  public void setGroupSelection(final boolean groupSelection)
  {
    this.groupSelection = groupSelection;
  }
  
  public byte getPolicy()
  {
    return this.policy;
  }
  
  public void setPolicy(final byte policy)
  {
    switch (policy)
    {
      case MODE_FIRST:
      case MODE_SECOND:
      case MODE_BOTH:
      case MODE_PAIRED:
        this.policy = policy;
        break;
        // Any value outside 1 to 4 throws here, and the previous policy stays in place.
        default:
          throw new IllegalArgumentException("Unsupported policy: " + policy);
    }
  }
  
  public Object getSourceKey()
  {
    return this.sourceKey;
  }
  
  public void setSourceKey(final Object key)
  {
    this.sourceKey = key;
  }
  
  public Object getTargetKey()
  {
    return this.targetKey;
  }
  
  public void setTargetKey(final Object key)
  {
    this.targetKey = key;
  }
  
  protected void doLayout()
  {
    if (getGroupSelection())
    {
      collectRelated();
    }
    else
    {
      collectByEdges();
    }
  }

  void collectRelated()
  {
    if (!this.selection.isEmpty())
    {
      final Set collection = new HashSet();
      final Set edges = new HashSet();

      for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
      { // add the selected edges and their nodes first:
        final Edge edge = (Edge)it1.next();

        edges.add(edge);
        collection.add(edge.source());
        collection.add(edge.target());
      }

      final Graph graph = getSourceGraph();
      
      COLLECT:
      {
      // Paired mode keeps only edges whose source-key value and target-key value both equal those
      // of a given edge. It leaves the block without running the per-side steps below.
      if (this.policy == MODE_PAIRED)
      {
        final DataProvider provider1 = graph.getDataProvider(getSourceKey());
        final DataProvider provider2 = graph.getDataProvider(getTargetKey());
        
        // A missing provider, or a provider that indexes no edge, ends the block early, so the
        // result is just the selection collected above.
        if ((provider1 == null)
            || (provider2 == null))
        {
          break COLLECT;
        }
        final Map map1 = new HashMap();
        
        indexByKey(provider1, map1);
        final Map map2 = new HashMap();
        
        indexByKey(provider2, map2);
        if (map1.isEmpty()
            || map2.isEmpty())
        {
          break COLLECT;
        }
        for (Iterator it1 = getEdgeIterator(); it1.hasNext();)
        { // edges that share both keys with this edge:
          final Edge ee = (Edge)it1.next();
          // Example: with source values a=X, b=X, c=Y and target values a=P, b=Q, c=P, edge a
          // starts temp as {a, b} from group X. retainAll with the P group {a, c} then leaves {a}.
          final Collection temp = new HashSet();
          final Object object = provider1.get(ee);
          
          if (object != null)
          {
            temp.addAll((Collection)map1.get(object));
          }
          final Object object1 = provider2.get(ee);
          // An edge with no target value matches nothing, so temp is emptied even if it had source
          // matches.
          if (object1 != null)
          {
            temp.retainAll((Collection)map2.get(object1));
          }
          else
          {
            temp.clear();
          }
          for (Iterator it2 = temp.iterator(); it2.hasNext();)
          {
            final Edge edge = (Edge)it2.next();

            edges.add(edge);
            collection.add(edge.source());
            collection.add(edge.target());
          }
        }
        break COLLECT;
      }

      // MODE_BOTH passes both bit tests, so both sides are added into the same HashSets and
      // duplicates fall away.
      if ((this.policy & MODE_FIRST) == MODE_FIRST)
      {
        final DataProvider provider = graph.getDataProvider(getSourceKey());
        
        if (provider != null)
        {
          final Map index = new HashMap();
          
          indexByKey(provider, index);
          collectMatches(provider, index, edges, collection);
        }
      }
      if ((this.policy & MODE_SECOND) == MODE_SECOND)
      {
        final DataProvider provider = graph.getDataProvider(getTargetKey());
        
        if (provider != null)
        {
          final Map index = new HashMap();
          
          indexByKey(provider, index);
          collectMatches(provider, index, edges, collection);
        }
      }
      }
      LayoutUtil.select(collection, edges);
    }
  }

  /**
   * Groups all edges of the source graph by the value the given provider 
   * holds for them.
   */
  void indexByKey(final DataProvider source,
                  final Map index)
  {
    // Walks every edge of the source graph, not just the selection, so matches can come from
    // anywhere in the graph. Each distinct non-null value maps to an ArrayList in encounter order,
    // and edges with a null value are left out. Entries are added to whatever map the caller
    // passes in, so callers pass a fresh map.
    for (final EdgeCursor block1 = getSourceGraph().allEdges(); block1.valid(); block1.next())
    {
      final Edge edge = block1.current();
      final Object object = source.get(edge);
      
      if (object != null)
      {
        Collection list = (Collection)index.get(object);

        if (list == null)
        {
          list = new ArrayList();
          index.put(object, list);
        }
        list.add(edge);
      }
    }
  }

  void collectMatches(final DataProvider source,
                      final Map index,
                      final Collection edges,
                      final Collection nodes)
  {
    // An empty index means no edge carries a value, so nothing can match and both sets stay
    // unchanged.
    if (!index.isEmpty())
    {
      for (Iterator it1 = getEdgeIterator(); it1.hasNext();)
      {
        // Each edge from getEdgeIterator is looked up by its own value, and every edge sharing
        // that value is added with both end nodes. An edge with a null value adds nothing.
        final Object name = source.get((Edge)it1.next());
        
        if (name != null)
        { // all edges with the same value:
          final Collection list = (Collection)index.get(name);
          
          for (Iterator it2 = list.iterator(); it2.hasNext();)
          {
            final Edge edge = (Edge)it2.next();

            edges.add(edge);
            nodes.add(edge.source());
            nodes.add(edge.target());
          }
        }
      }
    }
  }

  void collectByEdges()
  {
    if (!this.selection.isEmpty())
    {
      final Set collection = new HashSet();
      final Set edges = new HashSet();

      // Paired mode adds only the edges that run from the selected edge's source to its target in
      // that direction. Edges running the reverse way are not included.
      if (this.policy == MODE_PAIRED)
      {
        for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
        {
          final Edge ee = (Edge)it1.next();
          final Node3 srcnode = ee.source();
          final Node3 sinknode = ee.target();
          collection.add(srcnode);
          collection.add(sinknode);

          // scan the shorter edge list for edges between the same two nodes:
          if (srcnode.outDegree() < sinknode.inDegree())
          {
            for (final EdgeCursor block1 = srcnode.outEdges(); block1.valid(); block1.next())
            {
              final Edge edge = block1.current();
              if (edge.target() == sinknode)
              {
                edges.add(edge);
              }
            }
          }
          else
          {
            // When the degrees are equal, the target's incoming list is scanned. Both scans find
            // the same set of edges.
            for (final EdgeCursor block1 = sinknode.inEdges(); block1.valid(); block1.next())
            {
              final Edge edge = block1.current();
              if (edge.source() == srcnode)
              {
                edges.add(edge);
              }
            }
          }
        }
      }
      else
      {
        for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
        {
          final Edge selected = (Edge)it1.next();
          edges.add(selected);
          collection.add(selected.source());
          collection.add(selected.target());
          // Each selected edge is kept. For MODE_FIRST, every outgoing edge of its source is added
          // with its far end; for MODE_SECOND, every incoming edge of its target is added with its
          // source. Example: if u->v is selected and u->w and x->v exist, MODE_BOTH yields edges
          // {u->v, u->w, x->v} and nodes {u, v, w, x}.
          if ((policy & MODE_FIRST) == MODE_FIRST)
          {
            for (final EdgeCursor block1 = selected.source().outEdges(); block1.valid(); block1.next())
            {
              final Edge edge = block1.current();

              edges.add(edge);
              collection.add(edge.target());
            }
          }
          if ((policy & MODE_SECOND) == MODE_SECOND)
          {
            for (final EdgeCursor block1 = selected.target().inEdges(); block1.valid(); block1.next())
            {
              final Edge edge = block1.current();

              edges.add(edge);
              collection.add(edge.source());
            }
          }
        }
      }
      LayoutUtil.select(collection, edges);
    }
  }
}
