/*
 * Reads one edge element. Its attributes and its "graphics", "LabelGraphics" and "edgeAnchor"
 * children are handled by child parsers, and onChildEnd keeps each child's result as that child
 * closes. finish then looks up both end nodes in nodeMap, creates the edge and attaches a
 * realizer. It turns the anchor values into port offsets, applies the collected labels and records
 * the edge in edgeMap under its id. clearAttributes resets all per-edge state so one instance can
 * read many edges in turn.
 */
package app.graphml;

import app.layout3.EdgeHandle;
import app.layout3.EdgeLabel;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.NodeRealizer;
import app.linked.Edge;
import app.linked.Node3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EdgeReader extends ElementParser {
  
  private Graph graph;
  
  private Map nodeMap;
  
  private Map edgeMap;
  
  private Edge edge;
  
  private EdgeElementHandler graphicsContext;
  
  private ElementParser edgeAnchor;
  
  private EdgeRealizer realizer;
  
  private double xSource;
  private double ySource;
  private double xTarget;
  private double yTarget;
  
  private LabelParser labelContext;
  
  /**
   * Holds one attribute map per LabelGraphics child, in document order; map i is applied to label
   * slot i in applyLabels.
   */
  private List labelMaps;

  public EdgeReader(Graph graph, Map nodeMap, Map edgeMap) {
    super();
    labelMaps = new ArrayList();
    this.graph = graph;
    this.nodeMap = nodeMap;
    this.edgeMap = edgeMap;
    edgeAnchor = new ElementParser();
    graphicsContext = new EdgeElementHandler();
    labelContext = new LabelParser();
    addChild("graphics", graphicsContext);
    addChild("LabelGraphics", labelContext);
    addChild("edgeAnchor", edgeAnchor);
  }
  
  public void clearAttributes(){
    super.clearAttributes();
    realizer = null;
    edge = null;

    xSource = ySource = xTarget = yTarget = 0;
    labelMaps.clear();
  }

  /**
   * Children are told apart by object identity, because each child type has exactly one parser
   * instance, created in the constructor.
   */
  public void onChildEnd(ElementParser parser) {
    if (parser == graphicsContext) {
      realizer = graphicsContext.getPathRealizer();
    } else if (parser == edgeAnchor) {
      xSource = edgeAnchor.getDouble("xSource");
      ySource = edgeAnchor.getDouble("ySource");
      xTarget = edgeAnchor.getDouble("xTarget");
      yTarget = edgeAnchor.getDouble("yTarget");
    }
    else if(parser==labelContext){
      labelMaps.add(labelContext.getResult());
      // Resetting lets the next LabelGraphics sibling start from an empty map instead of
      // inheriting this one's values.
      labelContext.resetAttributes();
    }
    
  }
  
  protected void applyLabels(){
    if(realizer== null) return;
    
    // A non-empty plain label attribute sets the realizer's main text before the per-label maps
    // are applied.
    String label = getString("label");
    if(label.length()>0)realizer.setLabelText(label);
    if(labelContext!=null){
      for(int i=0;i<labelMaps.size();i++){
        Map map = (Map)labelMaps.get(i);
       
        // Empty maps are skipped, so they never create a label.
        if(!map.isEmpty()){
          // The realizer grows by at most one label per non-empty map, so three maps on a realizer
          // with no labels yield three labels.
          if(realizer.labelCount()<i+1){
            //There's no label for this index
            //Create it
            realizer.addLabel(realizer.createEdgeLabel());
          }

          EdgeLabel edgeLabel = realizer.getLabel(realizer.labelCount()-1); 
          labelContext.setAttributes(map);
          labelContext.applyTo(edgeLabel);

          // For an "index_label" the text is replaced by the edge's numeric id attribute, whatever
          // the map set.
          if ("index_label".equals(map.get("type"))) {
            edgeLabel.setText(Integer.toString(getInt("id")));
          }
   
        }
      }
    }
    
  }  

  public void finish() {
    Node3 sourceNode = (Node3) nodeMap.get(attributes.get("source"));
    Node3 targetNode = (Node3) nodeMap.get(attributes.get("target"));
    //Maybe the graph is incomplete or malformed, ignore this edge
    if(sourceNode==null || targetNode == null)return;
    
    // The edge is only created once both ends resolve; unknown node ids leave edge null, so
    // getResult returns null.
    edge = graph.createEdge(sourceNode, targetNode);
    Object edgeId = attributes.get("id");
    if (realizer == null) {
      realizer = graph.getEdgeFactory().createEdgeRealizer();
    }
    graph.setEdgeRealizer(edge, realizer);
    // Anchor values are fractions of half the node size. For example, xSource 1.0 on a node 40
    // wide gives a port offset of 20; a 0,0 pair leaves the default port.
    if (xSource != 0 || ySource != 0) {      
      NodeRealizer nr1 = graph.getNodeRealizer(edge.source());
      realizer.setSourcePort(new EdgeHandle(xSource * nr1.getWidth() / 2, ySource * nr1.getHeight()
          / 2));
    }
    if (xTarget != 0 || yTarget != 0) {
      NodeRealizer nr2 = graph.getNodeRealizer(edge.target());
      realizer.setTargetPort(new EdgeHandle(xTarget * nr2.getWidth() / 2, yTarget
          * nr2.getHeight() / 2));
    }
    applyLabels();
    // Edges without an id are still created but can't be looked up later through edgeMap.
    if(edgeId!=null){
      edgeMap.put(edgeId, edge);
    }

  }
  
  public Object getResult(){
    return edge;
  }

}
