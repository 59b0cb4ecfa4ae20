/*
 * Runs an optional inner layouter, then re-places edge labels. It reads the Box2 arrays registered
 * under the edge label key and wraps each flagged label in a LabelCandidateModel. A placement
 * solver scored by SideLabelCost then chooses among the candidates, and the chosen boxes are
 * written back into the shared Box2 objects. The edge label data must already be registered on the
 * diagram.
 */
package app.layout;

import app.diagram.route.GreedyLabeler;
import app.diagram.route.LabelPlacementSolver;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;

public class LabelLayouter extends AbstractLayouter
{
  private LabelPlacementSolver placementSolver = new GreedyLabeler();

  public LabelLayouter()
  {
    // Both options are enabled only on the default greedy solver; a solver passed to
    // setPlacementSolver is used as given.
    placementSolver.setFirstOption(true);
    placementSolver.setSecondOption(true);
  }

  public void setPlacementSolver(LabelPlacementSolver solver)
  {
    placementSolver = solver;
  }

  public LabelPlacementSolver getPlacementSolver()
  {
    return placementSolver;
  }

  public boolean canLayout(Diagram graph) { return true; }

  public void doLayout(Diagram graph)
  {
    Layouter layouter = getLayouter();
    if (layouter != null) layouter.doLayout(graph);
    placeLabels(graph);
  }

  private void placeLabels(Diagram g)
  {
    LayoutMapper mapper = new LayoutMapper(g);

    ChainList candidates = new ChainList();

    DataProvider labels = g.getDataProvider(LabelLayoutKeys.edgeLabelLayoutKey);
    // Without registered edge label data there is nothing to place from, so this fails at once.
    if (labels == null)
      throw new IllegalStateException("No LabelLayoutData registered with graph!");

    for (EdgeCursor ec = mapper.getEdgeCursor(); ec.valid(); ec.next())
    {
      Edge ce = ec.current();
      // The data is keyed by the original edge, so each mapper edge is mapped back before lookup.
      Edge oe = (Edge) mapper.getEdgeKey(ce);

      LabelLayoutInfo[] oldLabels = mapper.getEdgeLabelLayouts(ce);
      Box2[] newLabels = (Box2[]) labels.get(oe);
      for (int i = 0; i < oldLabels.length; i++)
      {
        // Assumes each stored array is at least as long as the edge's label list.
        Box2 cnls = newLabels[i];
        byte flags = cnls.flags();
        // Only labels with bit 1 or bit 2 set become candidates; the others keep their boxes.
        if ((flags & 1) != 0 ||
            (flags & 2) != 0)
        {
          DefaultLabelLayoutInfo oll = (DefaultLabelLayoutInfo) oldLabels[i];
          oll.setModel(new LabelCandidateModel(cnls, ce));
          // The starting parameter comes from the recorded box, and the placement policy is copied
          // from the Box2 flags for SideLabelCost to use.
          oll.setPayload(oll.getModel().createParameter());
          oll.setPlacementPolicy(cnls.flags());
          candidates.add(oll);
        }
      }
    }

    // With no candidates, the solver is not called and no box changes.
    if (candidates.isEmpty())
      return;

    placementSolver.setMeasure(new SideLabelCost());

    placementSolver.solve(mapper, new ChainList(), candidates);

    for (EdgeCursor ec = mapper.getEdgeCursor(); ec.valid(); ec.next())
    {
      Edge ce = ec.current();
      Edge oe = (Edge) mapper.getEdgeKey(ce);

      LabelLayoutInfo[] oldLabels = g.getEdgeLabelLayouts(ce);
      Box2[] newLabels = (Box2[]) labels.get(oe);
      for (int i = 0; i < oldLabels.length; i++)
      {
        Box2 cnls = newLabels[i];
        byte flags = cnls.flags();
        if ((flags & 1) != 0 ||
            (flags & 2) != 0)
        {
          LabelLayoutInfo oll = oldLabels[i];
          // Writes the box derived from the chosen payload into the shared Box2, so a later step
          // that reads the registered data sees the new position.
          cnls.setOutline(oll.getModel().getLabelBox(
            cnls.getOutline().getSize(), mapper.getBendList(ce),
            mapper.getNodeBounds(ce.getSource()),
            mapper.getNodeBounds(ce.getTarget()), oll.getPayload()));
        }
      }
    }
  }
}
