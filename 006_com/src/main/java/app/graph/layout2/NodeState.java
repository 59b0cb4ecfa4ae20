/*
 * Mutable per-node state for a force layout. The constructor sets radius, mass and damping, then
 * places the start position in the displacement fields from the start distribution code.
 */
package app.graph.layout2;

import app.layout.LayoutGraph;
import app.linked.LinkedEntry;
import app.linked.Node3;
import app.util.RandomSource;

class NodeState {

  public final Node3 node;

  public NodeState link;

  public LinkedEntry label;
  
  public final boolean pinned;
  public int lockCount;
  
  public double velocityX, velocityY;
  public double forceX, forceY;
  public double displacementX, displacementY;
  
  public double angularVelocity;
  
  public double preferredLength;
  public double radius;
  public double damping;
  public double mass, weight;
  public byte kind;
  public int group;
  
  /* startDistribution: 0 = random start, 1 = origin, anything else = current graph location */
  NodeState(Node3 node, 
            double mass, 
            boolean fixed, 
            double preferredLength, 
            int nodeCount, 
            RandomSource rndSource, 
            LayoutGraph graph, 
            byte startDistribution)
  
  {
    // With debugFlag at zero, each case returns after its own setup; a nonzero value lets control
    // run on into later steps.
    int bDEBUG = OutputRestriction.debugFlag;
    
    this.node = node;

    this.forceY = 0.0001D;
        
    this.pinned = fixed;
    this.mass = mass;    
    this.damping = 1.0;
    // Radius is a quarter of width plus height: a 30 by 50 node gets 20.
    this.radius = (
        graph.getNodeWidth(node) 
        + graph.getNodeHeight(node)) 
        / 4.0;

    this.preferredLength = preferredLength;

    graphLocation:
    {
      switch (startDistribution) 
      {
        case 0 :
        {
          // Half-width of the random square: preferredLength 100 and 16 nodes give 0.45 * 100 * 4
          // = 180, so each value falls in [-180, 180].
          double dist = 0.45 * preferredLength * Math.sqrt(nodeCount);
          
          this.displacementX = rndSource.nextInRange(-dist, dist);
          this.displacementY = rndSource.nextInRange(-dist, dist);
          
          this.angularVelocity = rndSource.nextInRange(-dist, dist);
          
          if (bDEBUG != 0) {
              break;
          }
          return;
        }

        case 1 :
          break;

        default :
          break graphLocation;
      }

      this.angularVelocity = 0;
      this.displacementY = 0.0;
      this.displacementX = 0.0;

      if (bDEBUG == 0) {
          return;
      }
    }

    this.displacementX = graph.getLocation(node).getX();
    this.displacementY = graph.getLocation(node).getY();
    
    // Only pinned nodes placed at their graph location get a random angular velocity within 0.3
    // times the preferred length either way; others get 0.
    if (this.pinned)
    {
      this.angularVelocity =
        rndSource.nextInRange(-preferredLength * 0.3, preferredLength * 0.3);

      if (bDEBUG == 0) {
          return;
      }
    }

    this.angularVelocity = 0.0;
  }
}
