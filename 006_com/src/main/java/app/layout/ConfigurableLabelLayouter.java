/*
 * Wraps another layouter so that label positions can be kept across its run. Before the delegate
 * runs, each label's current box is recorded as an offset from the centre of its node (for edges,
 * the source node). These arrays are registered on the diagram under the LabelLayoutKeys keys.
 * After the delegate finishes, the stored boxes are turned back into label model parameters, and
 * any data this stage registered is removed. The "enabled" flags decide what gets recorded, the
 * "applied" flags decide what gets written back, and the "flip" flags rotate recorded boxes.
 */
package app.layout;

import app.geom.Outline;
import app.geom.Point2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

public class ConfigurableLabelLayouter implements LayoutStage
{
  /**
   * When null, doLayout does nothing and canLayout returns false.
   */
  private Layouter delegate;

  private DataProvider edgeLabelLayouts;

  /**
   * Non-null only between computeLabelPositions and restoreLayouts, and only if this stage created
   * the edge map itself; restoreLayouts uses it to decide what to remove.
   */
  private EdgeMap savedEdgeLabelLayouts;

  private DataProvider nodeLabelLayouts;

  /**
   * Node counterpart of savedEdgeLabelLayouts, with the same lifetime rule.
   */
  private TypedStore savedNodeLabelLayouts;

  /**
   * Decides whether node labels are recorded before the delegate runs.
   */
  private boolean nodeLabelsEnabled = false;

  private boolean edgeLabelsEnabled = true;

  /**
   * Decides whether stored node boxes are written back after the delegate runs.
   */
  private boolean nodeLabelsApplied = false;

  private boolean edgeLabelsApplied = true;

  /**
   * When set, a recorded node box is rotated to up vector (0,-1) before it is stored.
   */
  private boolean flipNodeLabels = false;

  private boolean flipEdgeLabels = true;
  
  public void setDelegate(Layouter layouter)
  {
    this.delegate = layouter;
  }
  
  public Layouter getDelegate()
  {
    return delegate;
  }
  
  /**
   * The order compute, delegate, apply, restore is required. Recording must see positions from
   * before the layout, and the stored data must still be registered when apply reads it.
   */
  public void doLayout(Diagram graph)
  {
    if (delegate != null)
    {
      if (getEdgeLabelsEnabled() || getNodeLabelsEnabled())
      {
        // Recording is skipped when both kinds are disabled, yet apply still runs and reads any
        // data that is already registered under the keys.
        computeLabelPositions(graph);
      }
      delegate.doLayout(graph);
      applyLabelPositions(graph);
      // Runs after apply because it removes the data apply reads.
      restoreLayouts(graph);
    }
  }
  
  public boolean getFlipNodeLabels()
  {
    return flipNodeLabels;
  }
  
  public void setFlipNodeLabels(boolean flip)
  {
    flipNodeLabels = flip;
  }
  
  public boolean getFlipEdgeLabels()
  {
    return flipEdgeLabels;
  }
  
  public void setFlipEdgeLabels(boolean flip)
  {
    flipEdgeLabels = flip;
  }
  
  public boolean canLayout(Diagram graph)
  {
    return delegate != null ? delegate.canLayout(graph) : false;
  }
  
  private boolean hasEdgeLabelLayouts()
  {
    return edgeLabelLayouts != null;
  }
  
  private void computeLabelPositions(Diagram graph)
  {
    // If some provider is already registered under the key, it is kept and used by apply, and
    // restoreLayouts leaves it in place because savedEdgeLabelLayouts stays null.
    if (graph.getDataProvider(LabelLayoutKeys.edgeLabelLayoutKey) == null
        && getEdgeLabelsEnabled())
    {
      savedEdgeLabelLayouts = graph.createEdgeMap();
      graph.putData(LabelLayoutKeys.edgeLabelLayoutKey, savedEdgeLabelLayouts);
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) 
      {
        Edge edge = ec.current();
        NodeBounds srcBounds = graph.getNodeBounds(edge.getSource());
        NodeBounds tgtBounds = graph.getNodeBounds(edge.getTarget());
        BendList bends = graph.getBendList(edge);
        
        
        LabelLayoutInfo[] labels = graph.getEdgeLabels(edge);
        Box2[] labelPos = new Box2[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
          // The label model turns the label's current parameter into a box, using the label size,
          // the bends and both end nodes' bounds.
          Outline box2 = labels[i].getModel().getLabelBox(
              labels[i].getOutline().getSize(), bends, srcBounds, tgtBounds, 
              labels[i].getPayload());
          if (flipEdgeLabels)
          {
            // Rotating may move the box, so its position is saved and set again to keep the anchor
            // where it was.
            Point2 savePt = box2.getPosition();
            box2.rotate(0, -1);
            box2.setPosition(savePt);
          }
          
          // Stores the box relative to the source node centre. For example, bounds x=10, y=20,
          // w=40, h=30 give centre (30,35), so a box at (50,40) is stored at (20,5).
          box2 = box2.translate(-(srcBounds.getX() + srcBounds.getWidth() * 0.5),
                                -(srcBounds.getY() + srcBounds.getHeight() * 0.5));
          
          
          // Edge boxes carry the label's placement policy; node boxes at the matching step do not.
          labelPos[i] = new Box2(box2, labels[i].getPlacementPolicy());
        }
        savedEdgeLabelLayouts.set(edge, labelPos);
      }
    }
    if (graph.getDataProvider(LabelLayoutKeys.nodeLabelLayoutKey) == null 
        && getNodeLabelsEnabled())
    {
      savedNodeLabelLayouts = graph.createTypedStore();
      graph.putData(LabelLayoutKeys.nodeLabelLayoutKey, savedNodeLabelLayouts);
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) 
      {
        Node3 node = nc.current();
        NodeBounds bounds = graph.getNodeBounds(node);
        
        NodeLabel2[] labels = graph.getNodeLabels(node);
        Box2[] labelPos = new Box2[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
          Outline box2 = labels[i].getModel().getLabelBox(labels[i].getOutline().getSize(), 
                                                          bounds, labels[i].getPayload());
          if (flipNodeLabels)
          {
            Point2 savePt = box2.getPosition();
            box2.rotate(0, -1);
            box2.setPosition(savePt);
          }
          
          box2 = box2.translate(-(bounds.getX() + bounds.getWidth() * 0.5),
              -(bounds.getY() + bounds.getHeight() * 0.5));
          
          
          labelPos[i] = new Box2(box2);
        }
        // One array per node, indexed like graph.getNodeLabels(node); apply relies on that order
        // and length.
        savedNodeLabelLayouts.setObject(node, labelPos);
      }
    }
    
  }
  
  /**
   * Removes only data this stage registered, so a caller's own provider survives the call.
   */
  private void restoreLayouts(Diagram graph)
  {
    if (savedEdgeLabelLayouts != null)
    {
      graph.removeData(LabelLayoutKeys.edgeLabelLayoutKey);
      graph.disposeMap(savedEdgeLabelLayouts);
      savedEdgeLabelLayouts = null;
    }
    if (savedNodeLabelLayouts != null)
    {
      graph.removeData(LabelLayoutKeys.nodeLabelLayoutKey);
      graph.disposeMap(savedNodeLabelLayouts);
      savedNodeLabelLayouts = null;
    }
  }
  
  private void applyLabelPositions(Diagram graph)
  {
    DataProvider edgeLabelLayouts = graph.getDataProvider(
                                  LabelLayoutKeys.edgeLabelLayoutKey);
    DataProvider nodeLabelLayouts = graph.getDataProvider(
                                  LabelLayoutKeys.nodeLabelLayoutKey);
    // Returns early when there is nothing to read or nothing is to be applied.
    if (edgeLabelLayouts == null && nodeLabelLayouts == null) return;
    if (this.edgeLabelsApplied == false && nodeLabelsApplied == false) return;
    
    // Edges are reached through each node's firstEdge/nextEdge chain rather than through an edge
    // cursor.
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next())
    {
      Node3 node = nc.current();
      if (nodeLabelLayouts != null && nodeLabelsApplied)
      {
        Box2[] labelPos = (Box2[])nodeLabelLayouts.get(node);
        NodeLabel2[] labels = graph.getNodeLabels(node);
        // A missing array or a length mismatch leaves that node's labels unchanged, for example
        // when the delegate added or removed labels.
        if (labelPos != null && labels != null && labelPos.length == labels.length)
        {
          for (int i = 0; i < labels.length; i++)
          {
            
            applyNodeLabelPosition(graph, node, labels[i], labelPos[i]);
          }
        }
      }
      // Skips only the edge part; the node part above has already run for this node.
      if (edgeLabelLayouts == null || this.edgeLabelsApplied == false) continue;
      for (Edge edge = node.firstEdge(); edge != null; edge = edge.nextEdge())
      {
        Box2[] labelPos = (Box2[])edgeLabelLayouts.get(edge);
        LabelLayoutInfo[] labels = graph.getEdgeLabels(edge);
        if (labelPos != null && labels != null && labelPos.length == labels.length)
        {
          for (int i = 0; i < labels.length; i++)
          {
            
            applyEdgeLabelPosition(graph, edge, labels[i], labelPos[i]);
          }
        }
      }
    }
  }

  private void applyEdgeLabelPosition(Diagram graph, Edge edge, LabelLayoutInfo labelInfo, Box2 box)
  {
    // Converts the stored box into a parameter against the bends and end-node bounds after layout,
    // so the label keeps the stored box relative to the new geometry.
    labelInfo.setPayload(labelInfo.getModel().getParameter(
                             box.getOutline(),
                             graph.getBendList(edge),
                             graph.getNodeBounds(edge.getSource()),
                             graph.getNodeBounds(edge.getTarget())));
  }

  private void applyNodeLabelPosition(Diagram graph, Node3 node, NodeLabel2 label, Box2 box)
  {
    label.setPayload(label.getModel().getParameter(
                             box.getOutline(), 
                             graph.getNodeBounds(node)));
  }
  
  public boolean getNodeLabelsApplied()
  {
    return nodeLabelsApplied;
  }
  
  public void setNodeLabelsApplied(boolean applied)
  {
    this.nodeLabelsApplied = applied;
  }

  public boolean getEdgeLabelsApplied()
  {
    return edgeLabelsApplied;
  }
  
  public void setEdgeLabelsApplied(boolean applied)
  {
    this.edgeLabelsApplied = applied;
  }
  
  public boolean getNodeLabelsEnabled()
  {
    return nodeLabelsEnabled;
  }
  
  public void setNodeLabelsEnabled(boolean enabled)
  {
    nodeLabelsEnabled = enabled;
  }

  public boolean getEdgeLabelsEnabled()
  {
    return edgeLabelsEnabled;
  }
  
  public void setEdgeLabelsEnabled(boolean enabled)
  {
    edgeLabelsEnabled = enabled;
  }
}
