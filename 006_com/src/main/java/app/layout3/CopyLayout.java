/*
 * Copies the chains of selected, selectable nodes from the source graph into the target graph and
 * records which copy belongs to which original. doLayout resets all maps and filters the selection
 * through the source graph's controller. Depending on the policy, it then either copies each chain
 * with ChainCopier, or copies it with AdjacentCopier and places the parentless copies below a new
 * enclosing node. Each created node is tagged in nodeIndex with the position of its selected node,
 * and applyCopyOptions exposes that index to a CopyLayouter under CopyLayouter.KEY while it runs.
 */
package app.layout3;

import app.layout.CopyLayouter;
import app.layout.Layouter;
import app.layout3.grouping.FoldableRealizer;
import app.layout3.grouping.GraphEditorHelper;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.CopyFactory;
import graph.transform.DataFactory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This layout operation copies the selected nodes into the target graph and 
 * keeps maps between the originals and their copies.<br/>
 * {@link #getPolicy()} specifies whether the copies get a new enclosing node.
 */
public class CopyLayout extends LayoutBase
{
  /**
   * Copies each selected node below a newly created node in the target graph.
   */
  public static final byte POLICY_SOURCE = 0x01;
  
  /**
   * Like {@link #POLICY_SOURCE}, except that a single selected node is copied 
   * without a new enclosing node.
   */
  public static final byte POLICY_TARGET = 0x02;
  
  /**
   * Copies each selected node without a new enclosing node.
   */
  public static final byte POLICY_BOTH = 0x03;
  
  private final Graph sourceGraph;
  private final CopyFactory context;
  private final Graph targetGraph;
  /**
   * These are original-to-copy and copy-to-original maps for nodes and edges. WeakRefMap holds
   * keys weakly and wraps values in WeakReferences, so a lookup can yield null once either side is
   * no longer referenced elsewhere. Within this class only the node maps are written, and only for
   * enclosing nodes.
   */
  private final WeakRefMap nodeMap;
  private final WeakRefMap reverseNodeMap;
  private final WeakRefMap edgeMap;
  private final WeakRefMap reverseEdgeMap;
  
  /**
   * Maps each node created in the target graph to an Integer giving the 0-based position of the
   * selected node it belongs to.
   */
  private final WeakHashMap nodeIndex;
  /**
   * Defaults to POLICY_TARGET.
   */
  private byte policy;
  private boolean expandSelection;
  
  public CopyLayout(final Graph sourceGraph)
  {
    this(sourceGraph, sourceGraph.getFactory());
  }
  
  public CopyLayout(final Graph sourceGraph, 
                    final CopyFactory context)
  {
    this(sourceGraph, context, (Graph)context.getGraph());
  }
  
  public CopyLayout(final Graph sourceGraph, 
                    final CopyFactory context, 
                    final Graph targetGraph)
  {
    super((byte)1);
    this.sourceGraph = sourceGraph;
    this.context = context;
    this.targetGraph = targetGraph;
    this.nodeMap = new WeakRefMap();
    this.reverseNodeMap = new WeakRefMap();
    this.edgeMap = new WeakRefMap();
    this.reverseEdgeMap = new WeakRefMap();
    this.nodeIndex = new WeakHashMap();
    this.policy = POLICY_TARGET;
  }
  
  public byte getPolicy()
  {
    return this.policy;
  }
  
  public void setPolicy(final byte policy)
  {
    switch (policy)
    {
      case POLICY_SOURCE:
      case POLICY_TARGET:
      case POLICY_BOTH:
        this.policy = policy;
        break;
        default:
          // Values other than 1, 2 or 3 throw here, and the current policy stays unchanged.
          throw new IllegalArgumentException("Unsupported folder policy: " + policy);
    }
  }
  
  public Graph getSourceGraph()
  {
    return this.sourceGraph;
  }
  
  public Graph getTargetGraph()
  {
    return this.targetGraph;
  }
  
  public Node3 findOriginalNode(final Node3 node)
  {
    // Yields null both for nodes that are not copies and for originals that have been
    // garbage-collected, because WeakRefMap.get returns the referent or null.
    final Node3 originalNode = (Node3)this.reverseNodeMap.get(node);
    
    if (originalNode != null)
    {
      return originalNode;
    }
    else
    {
      return null;
    }
  }
  
  public Node3 findCopyNode(final Node3 node)
  {
    // For a node that got an enclosing node, the result is that enclosing node, since that is what
    // doLayout stores.
    final Node3 copyNode = (Node3)this.nodeMap.get(node);
    
    if (copyNode != null)
    {
      return copyNode;
    }
    else
    {
      return null;
    }
  }
  
  public Edge findOriginalEdge(Edge e)
  {
    final Edge originalEdge = (Edge)this.reverseEdgeMap.get(e);
    
    if (originalEdge != null)
    {
      return originalEdge;
    }
    else
    {
      return null;
    }
  }
  
  public Edge findCopyEdge(final Edge e)
  {
    final Edge copyEdge = (Edge)this.edgeMap.get(e);
    
    if (copyEdge != null)
    {
      return copyEdge;
    }
    else
    {
      return null;
    }
  }
  
  protected Layouter createOptions()
  {
    return new CopyLayouter();
  }
  
  protected void applyCopyOptions()
  {
    final Layouter source = getOptions();
    
    if (source instanceof CopyLayouter)
    { // expose the copy indices while the layouter runs:
      final Graph graph = getTargetGraph();
      final Object exKey = CopyLayouter.KEY;
      // The previous provider under KEY is saved first. The finally block removes nodeIndex even
      // when the layouter throws, and puts the old provider back only if one existed.
      final DataProvider indx = graph.getDataProvider(exKey);
      graph.setData(exKey, DataFactory.create(this.nodeIndex));
        try
        {
          new LayoutApplier().apply(getTargetGraph(), source);
        }
        finally
        { // restore the previous data:
          graph.removeData(exKey);
          if (indx != null)
          {
            graph.setData(exKey, indx);
          }
        }
    }
    else if (source != null)
    {
      new LayoutApplier().apply(getTargetGraph(), source);
    }
  }
  
  protected void doLayout()
  {
    // Every map is emptied first, so lookups and the layouter's index describe only the latest
    // run. They stay empty when the selection is empty or the source graph has no controller.
    this.nodeMap.clear();
    this.reverseNodeMap.clear();
    this.edgeMap.clear();
    this.reverseEdgeMap.clear();
    this.nodeIndex.clear();
    if (!this.selection.isEmpty())
    {
      final GraphEditorHelper block = getSourceGraph().getController();
      
      if (block != null)
      {
        final Set nodes = new HashSet();
        // tempSelection keeps selection order while dropping duplicates and nodes the controller
        // rejects. Thanks to the short-circuit, rejected nodes never enter the set.
        final ArrayList tempSelection = new ArrayList(this.selection.size());
        
        for (Iterator it1 = this.selection.iterator(); it1.hasNext();)
        { // selectable nodes, each once:
          final Node3 node = (Node3)it1.next();
          
          if (block.isSelectable(node) && nodes.add(node))
          {
            tempSelection.add(node);
          }
        }
        final int filter = getPolicy();
        
        // Example: with POLICY_TARGET and selection [n1, n1, n2], tempSelection is [n1, n2]. Its
        // size is 2, so the enclosing-node path below runs, while a lone n1 would be copied
        // directly. POLICY_SOURCE always takes that path.
        if ((filter == POLICY_BOTH) 
            || ((filter == POLICY_TARGET) 
                  && (tempSelection.size() == 1)))
        {
          int index = 0;
          
          for (Iterator it1 = tempSelection.iterator(); it1.hasNext(); index++)
          {
            final Node3 node = (Node3)it1.next();
            final ElementList collection = new ChainCopier(this, this.context).copy(block.chainOf(node), getTargetGraph());
            // Every node that ChainCopier returns for the i-th selected node gets index i. The
            // early return means no enclosing nodes are made and this method adds no map entries.
            final Integer indx = new Integer(index);
            
            for (final NodeCursor cursor = collection.cursor(); cursor.valid(); cursor.next())
            {
              this.nodeIndex.put(cursor.current(), indx);
            }
          }
          return;
        }

        int index = 0;
        for (Iterator it1 = tempSelection.iterator(); it1.hasNext(); index++)
        {
          final Node3 node = (Node3)it1.next();
          final ElementList collection = new AdjacentCopier(this, this.context).copy(block.chainOf(node), getTargetGraph());
          final Integer indx = new Integer(index);

          for (final NodeCursor cursor = collection.cursor(); cursor.valid(); cursor.next())
          {
            this.nodeIndex.put(cursor.current(), indx);
          }
          // Without a controller on the target graph, the copies are kept and indexed but get no
          // enclosing node and no map entry.
          final GraphEditorHelper group = getTargetGraph().getController();
          
          if (group == null)
          {
            continue;
          }
          // create the enclosing node:
          final Node3 targetObject = group.createNode(getTargetGraph());

          for (final NodeCursor cursor = collection.cursor(); cursor.valid(); cursor.next())
          { // copies without a parent go below the new node:
            if (group.nodeFor(cursor.current()) == null)
            {
              group.mapNode(cursor.current(), targetObject);
            }
          }
          // Subclasses can override copyAttributes. A returned realizer is installed only if it
          // differs from the one the node already has.
          final NodeRealizer realizer = copyAttributes(node, targetObject);

          if ((realizer != null)
                && (realizer != getTargetGraph().getNodeRealizer(targetObject)))
          {
            getTargetGraph().setNodeRealizer(targetObject, realizer);
          }
          // The original selected node maps to the enclosing node, not to a copy of itself, and
          // the enclosing node shares the index of its contents.
          this.nodeMap.put(node, targetObject);
          this.reverseNodeMap.put(targetObject, node);
          this.nodeIndex.put(targetObject, indx);
          getTargetGraph().getNodeRealizer(targetObject).expandBounds(new Rectangle2D.Double(0, 0, -1, -1));
        }
      }
    }
  }
  
  /**
   * Copies the active flag. If the source realizer has any parts, it also copies the text and
   * folds the target when it is a FoldableRealizer; otherwise it strips every part from the
   * target. Both paths return the target node's current realizer.
   */
  protected NodeRealizer copyAttributes(final Node3 source,
                                        final Node3 target)
  {
    final NodeRealizer srcRealizer = getSourceGraph().getNodeRealizer(source);
    final NodeRealizer targetRealizer = getTargetGraph().getNodeRealizer(target);
    targetRealizer.setActive(srcRealizer.isActive());
    if (srcRealizer.getPartCount() > 0)
    {
      targetRealizer.setText(srcRealizer.getText());
      if (targetRealizer instanceof FoldableRealizer)
      {
        ((FoldableRealizer)targetRealizer).setFolded(true);
      }
      return targetRealizer;
    }
    while (targetRealizer.getPartCount() > 0)
    {
      targetRealizer.removePart(targetRealizer.getMainPart());
    }
    return targetRealizer;
  }
  
  /**
   * The default value is <code>false</code>.
   */
  public boolean getExpandSelection()
  {
    return this.expandSelection;
  }
  
  public void setExpandSelection(final boolean expandSelection)
  {
    this.expandSelection = expandSelection;
  }
  
/**
 * These accessors return the live map instances, so entries that package classes add through them
 * are visible to the find methods.
 */
static WeakRefMap nodeMapOf(final CopyLayout layout)
{
  return (layout.nodeMap);
}

static WeakRefMap reverseNodeMapOf(final CopyLayout layout)
{
  return (layout.reverseNodeMap);
}

static WeakRefMap edgeMapOf(final CopyLayout layout)
{
  return layout.edgeMap;
}

static WeakRefMap reverseEdgeMapOf(final CopyLayout layout)
{
  return (layout.reverseEdgeMap);
}
}
