/*
 * The delegate and the bounds provider live only in the RecursiveGroupLayouter helper, so
 * getDelegate, setDelegate, getEngine and setEngine forward to it. The no-argument constructor
 * starts with a TreeView delegate.
 */
package app.graph.layout2;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.align.GroupBoundsProvider;
import app.layout.align.RecursiveGroupLayouter;

/**
 * Runs the optional core layout and then lays out the graph
 * with a {@link RecursiveGroupLayouter} that uses the delegate layouter.
 */
public class LayoutWrapper extends AbstractLayouter
{
  private Layouter layout;

  private RecursiveGroupLayouter helper;
  
  public LayoutWrapper() {
    this(new TreeView());
  }
  
  public LayoutWrapper(Layouter layout)
  {
    // The helper must exist before setDelegate, which writes into it.
    helper = new RecursiveGroupLayouter();
    setDelegate(layout); 
  }

  
  public boolean accepts(LayoutGraph graph)
  {
    // Requires a non-null graph, a core layout that is absent or accepts the graph, and a
    // delegate.
    return
    	graph != null
    	&& (getLayout() == null || getLayout().accepts(graph) )
    	&& getDelegate() != null;
  }

  public void execute(LayoutGraph graph)
  {
    Layouter layout = getLayout(); 
    if (layout != null) {
      layout.execute(graph);      
    }
      
    helper.doLayout(graph);    
  }

  public GroupBoundsProvider getEngine() {
    return helper.getNodeBoundsProvider();
  }

  public void setEngine(GroupBoundsProvider bounds) {
    helper.setNodeBoundsProvider(bounds);
  }

  public Layouter getDelegate() {
    return helper.getDefaultLayouter();
  }
  
  public void setDelegate(Layouter delegate) {
    helper.setDefaultLayouter(delegate);
  }
}
