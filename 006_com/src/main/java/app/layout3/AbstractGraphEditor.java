/*
 * Runs one edit pass over the editor's graph: runEdit opens an update bracket on getGraph(), lets
 * the graph prepare its changes, asks the subclass to rebuild its selection through
 * updateSelection, runs the layout held in the canvas field, and closes the bracket even if a step
 * throws. Only after the bracket closes does finishItems refresh and repaint each label element.
 * The default canvas is an animated, aligned, compact LayoutKeys with spacing 5.0.
 */
package app.layout3;

import app.layout.LayoutStep;
import app.layout.Layouter;
import app.layout.align2.LayoutKeys;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Abstract base implementation for model graph editors.
 */
public abstract class AbstractGraphEditor {

  private Layouter canvas;

  protected AbstractGraphEditor() {
    // createCanvas is called from this constructor, so an override runs before the subclass's own
    // fields are assigned.
    this.canvas = createCanvas();
  }

  public Layouter getCanvas() {
    return canvas;
  }

  public void setCanvas( Layouter canvas) {
    this.canvas = canvas;
  }

  protected Layouter createCanvas() {
    LayoutKeys mc = new LayoutKeys();
    mc.setAnimated( true);
    mc.setSpacing( 5.0);
    mc.setAligned( true);
    mc.setCompact( true);
    return mc;
  }

  public void runEdit() {
    Graph userGraph = getGraph();
    userGraph.beginUpdate();

    try {
      userGraph.prepareChanges();
      updateSelection();
      drawCanvas();
    } finally {
      // Being in finally keeps every beginUpdate matched by an endUpdate, even when the selection
      // update or the layout throws.
      userGraph.endUpdate();
    }

    finishItems();
  }

  protected void drawCanvas() {
    Layouter layout = getCanvas();

    // With a null canvas the layout step is skipped, so setCanvas(null) turns layout off while the
    // rest of runEdit still runs.
    if (layout == null) {
      return;
    }

    LayoutRunner runner = new LayoutRunner();
    runner.setIncremental( true);
    runner.run( getGraph(), new LayoutStep( layout));
  }

  protected void finishItems() {
    Cursor2 nc = getGraph().getLabelCursor();

    while (nc.hasCurrent()) {
      // Every item from the label cursor is cast to Element2, so any other item type ends the walk
      // with a ClassCastException.
      Element2 le = (Element2) nc.current();

      if (le instanceof Canvas) {
        ((Canvas) le).refresh();
      }

      le.repaint();
      nc.advance();
    }
  }

  public abstract Graph getModelGraph();

  public abstract Graph getGraph();

  protected abstract void updateSelection();

  public abstract Node3 copyNode( Node3 n);

  public abstract Node3 mirrorNode( Node3 n);

  public abstract Edge copyEdge( Edge e);

  public abstract Edge mirrorEdge( Edge e);
}
