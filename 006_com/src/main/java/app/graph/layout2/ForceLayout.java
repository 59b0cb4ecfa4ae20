/*
 * Force-directed layouter built on a ForceSimulation that holds a ForceModel and a DefaultForce
 * component. execute keeps the graph for the length of the run and adds an init component suited
 * to the graph type. It may also listen to the copied graph's underlying Graph, then applies the
 * current OutputRestriction around the simulation run. relax, computeEnergy and applyCopiedGraph
 * act only while such a run is active, for example when called from another thread while
 * runInBackground drives execute. The other setters and getters forward to the simulation, its
 * configurator or the force model.
 */
package app.graph.layout2;

import app.geom.Point2;
import app.layout.CopiedGraphLayout;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.force.engine.CopiedGraphInit;
import app.layout.force.engine.CopiedGraphListener;
import app.layout.force.engine.DefaultForce;
import app.layout.force.engine.EnergyCalculator;
import app.layout.force.engine.ForceModel;
import app.layout.force.engine.ForceSimulation;
import app.layout.force.engine.NodeMotion;
import app.layout.force.engine.PlainGraphInit;
import app.layout.force.engine.Relaxer;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.GraphContainer;
import app.linked.Node3;

public class ForceLayout implements Layouter
  {
    private final ForceSimulation simulation;
    private ForceModel forceModel;
    private OutputRestriction restriction;
    private boolean copyEnabled;
    /**
     * Set only while execute runs and cleared in its finally block; relax, computeEnergy,
     * applyCopiedGraph and FinishTask rely on it.
     */
    private LayoutGraph graph;
    /**
     * Created on the first relax call during a run and kept afterwards, still bound to the graph
     * it was built with.
     */
    private Relaxer relaxer;

    /**
     * Built lazily like relaxer and reused with the graph of the run that first needed it.
     */
    private EnergyCalculator energyCalc;

    public ForceLayout()
    {
      // The default restriction applies no cage; setRestriction replaces it before execute.
      restriction = OutputRestriction.NONE;

      simulation = new ForceSimulation(false);      
      forceModel = new ForceModel();        

      simulation.addComponent(forceModel);
      simulation.addComponent(new DefaultForce());
      this.reset();
    }

    public void reset() {
      simulation.reset();  
    }
    
    public boolean getCopyEnabled() {
      return copyEnabled;
    }

    public void setCopyEnabled(boolean enabled) {
      this.copyEnabled = enabled;
    }

    public boolean accepts(LayoutGraph graph)
    {
      return simulation.accepts(graph);
    }

    /**
     * Calculates the layout for the given graph.
     */
    public void execute(LayoutGraph graph)
    {
      this.graph = graph;
      
      CopiedGraphListener copyListener = null;
      
      // A copied graph gets CopiedGraphInit and may be watched for changes; any other graph gets
      // PlainGraphInit.
      if (graph instanceof CopiedGraphLayout)
      {
        CopiedGraphLayout cg = (CopiedGraphLayout) graph;
        GraphContainer gc = cg.getGraph();
        
        // The listener is attached only when copying is enabled and the wrapped container is a
        // Graph, since addListener needs that type.
        if (copyEnabled && gc instanceof Graph) 
        {
          Graph g = (Graph) gc;
          copyListener = new CopiedGraphListener(simulation, cg);
          
          g.addListener(copyListener);
        }
        
        simulation.addComponent(new CopiedGraphInit(simulation));
      }
      else
      {
        simulation.addComponent( new PlainGraphInit() );
      }
      
      try
      {
        // Order matters: applyTo configures the force builder, onBegin registers the restriction's
        // updaters, the simulation runs, then onEnd removes those updaters.
        restriction.applyTo(simulation);
        restriction.onBegin(simulation, graph);
        simulation.execute(graph);
        restriction.onEnd(simulation, graph);
      }
      finally {
        // Runs even if the simulation throws, so the listener does not stay on the graph after the
        // run; the cast holds because a listener exists only for a copied graph over a Graph.
        if (copyListener != null)
        {
          Graph g = (Graph) ((CopiedGraphLayout) graph).getGraph();
          g.removeListener(copyListener);
          copyListener = null;
        }
                
        // Clearing the graph turns relax, computeEnergy and applyCopiedGraph into no-ops until the
        // next run.
        this.graph = null;
      }      
    }
    
    public Thread runInBackground(LayoutGraph graph)
    {
      // A daemon thread does not keep the JVM alive; the returned thread can be joined to wait for
      // the result.
      Thread layouter = new Thread( new LayoutTask(this, graph) );
      layouter.setDaemon(true);
      layouter.start();
      
      return layouter;
    }
    
    public void relax() {
      // Needs an active simulation and a graph from a current execute call.
      if (!simulation.isActive() || graph == null) 
      {
        return;
      }
      
      if (relaxer == null) {
        relaxer = new Relaxer(simulation, graph);
      }
      
      relaxer.start();
    }
    
    /**
     * Calculates the current energy in the layout.
     * 
     * @param innerCond    inner tolerance 
     * @param outerCond    outer tolerance
     * 
     * @return the energy, or 0.0 if no layout is running
     */
    public double computeEnergy(
        double innerCond, 
        double outerCond) 
    {
      if (!simulation.isActive() || graph == null) 
      {
        return 0.0d;
      }
      
      if (energyCalc == null) {
        energyCalc = new EnergyCalculator(simulation, graph);
      }
      
      return energyCalc.compute(
          innerCond, 
          outerCond);
    }    

    
    public void pause()
    {
      simulation.pause();   
    }
    
    public long getElapsedTime()
    {
      return simulation.getElapsedTime();  
    }
    
    public void runOnLayout(Runnable task) {
      simulation.getConfigurator().runOnLayout(task);
    }
    
    public void start()
    {
      simulation.start();
    }

    public boolean isFinished()
    {
      return simulation.isFinished();
    }

    public boolean isStable()
    {
      return simulation.isStable();
    }

    public boolean isActive()
    {
      return simulation.isActive();
    }

    public double getTemperature()
    {
      return simulation.getTemperature();
    }
    
    public void setSpeed(double speed)
    {
      simulation.setSpeed(speed);
    }
    
    public void setFriction(double friction) {
      simulation.setFriction(friction);
    }
    
    public void setGravity(double gravity) {
      simulation.setGravity(gravity);
    }
    
    public void setEdgeStrength(Edge edge, double strength)
    {
      simulation.getConfigurator().setEdgeStrength(edge, strength);
    }
    
    public void setNodeMass(Node3 node, double mass)
    {
      simulation.getConfigurator().setNodeMass(node, mass);
    }

    public void setNodeBounds(Node3 node, double xoff, double yoff)
    {
      simulation.getConfigurator().setNodeBounds(node, xoff, yoff);
    }

    public void setNodeX(Node3 node, double x)
    {
      simulation.getConfigurator().setNodeX(node, x);
    }

    public void setNodeY(Node3 node, double y)
    {
      simulation.getConfigurator().setNodeY(node, y);
    }

    public void setNodeWeight(Node3 node, double weight)
    {
      simulation.getConfigurator().setNodeWeight(node, weight);
    }
    
    public void setNodeCharge(Node3 node, double charge)
    {
      simulation.getConfigurator().setNodeCharge(node, charge);
    }
    
    public double getNodeSpeed(Node3 node)
    {
      NodeMotion motion = simulation.findMotion(node);
      
      // Nodes without a motion record report a speed of 0.0.
      return motion == null ? 0.0 : motion.getSpeed();
    }
    
    public Point2 getNodePosition(Node3 node) {
      return simulation.getPosition(node);
    }
    
    public double getNodeX(Node3 node)
    {
      return simulation.getPosition(node).getX();
    }

    public double getNodeY(Node3 node)
    {
      return simulation.getPosition(node).getY();
    }
    
    /* Restore graph mapping from simulation to graph. */

    public void applyCopiedGraph() 
    {
      // Does nothing outside a run; inside a run, a graph that is not a CopiedGraphLayout raises
      // IllegalStateException.
      if (!isActive() || graph == null) 
      {
        return;
      }
      
      if (!(graph instanceof CopiedGraphLayout))
      {
        throw new IllegalStateException(
            "The given graph is not an instance of CopiedGraphLayout");
      }
      
      // The restore is queued through runOnLayout rather than done here, and FinishTask reads the
      // graph again when it runs.
      simulation.getConfigurator().runOnLayout( new FinishTask(this) );
    }
    
    public void setSeed(long seed) {
      forceModel.setSeed(seed);
    }

    public void setForceScale(double scale) {
      forceModel.setForceScale(scale);
    }
    
    public long getSeed()
    {
      return forceModel.getSeed();
    }

    public double getForceScaleValue()
    {
      return forceModel.getForceScaleValue();
    }
    
    /**
     * Sets the OutputRestriction to be applied at the next layout run.
     */
    public void setRestriction(OutputRestriction restriction)
    {
      // Only stored here; it takes effect when execute next calls applyTo and onBegin.
      this.restriction = restriction;
    }

    /**
     * Returns the OutputRestriction that will be applied at the next layout run. 
     */
    public OutputRestriction getRestriction() {
      return restriction;
    }
    
    public void finish()
    {
      simulation.finish();   
    }
    
    //--- helpers ----------------------------
    
    static LayoutGraph getGraph(ForceLayout layout)
    {
      // Package access to the run's graph for FinishTask; returns null outside a run.
      return layout.graph;
    }    
  }
