/*
 * Layouter that runs a core layout and, for graphs with groups, picks a strategy from the owner's
 * mode. Mode 1 saves each group root's node value in a node data store marked by
 * GroupingConfig.KEY, runs the layout, then installs that store on the graph. Mode 2 wraps the
 * layout in a FixedNodesStage. Other modes and graphs without groups run the layout directly.
 */
package app.graph.layout2;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.align.FixedNodesStage;
import app.layout.align.GroupHelper;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.TypedStore;

/* Runs the core layout; graphs with groups are handled according to the owner's mode. */

final class ConditionalLayout extends AbstractLayouter
{

  private final GroupingConfig owner;

  private ConditionalLayout(GroupingConfig owner)
  {
		this.owner = owner;
  }

  public boolean accepts(LayoutGraph graph)
  {
    // A null graph or a missing core layout is accepted; otherwise the core layout decides.
    return graph == null || getLayout() == null || getLayout().accepts(graph); 
  }

  public void execute(LayoutGraph graph)
  {
    // With OutputRestriction.debugFlag at zero, every branch below returns after its own work; a
    // nonzero value lets control continue into the following steps.
    int bDEBUG = OutputRestriction.debugFlag;

    if (getLayout() == null) {
      return;
    }

    if (GroupHelper.hasGroups(graph))
    {
      fixedGroups:
      {
        switch (owner.getMode())
        {
          case 1 :
            break;
          case 2 :
            break fixedGroups;
          default :
            getLayout().execute(graph);
            if (bDEBUG != 0) {
                break;
            }
            return;
        }

        // mode 1: keep the values of the group roots in a node store while the layout runs
        TypedStore store = null;
        storing:
        {
          // If the key is already set, no store is made; the layout still runs, and the restore
          // steps below are skipped.
          if (graph.getData(GroupingConfig.KEY) == null)
          {
            store = graph.getNodeDataStore();
            graph.setData(GroupingConfig.KEY, store);

            GroupHelper helper = new GroupHelper(graph);
            ListCell cursor = helper.toGroupRoots(helper.getNodes()).firstNode();

            while (cursor != null)
            {
              Node3 node = (Node3) cursor.getValue();
              store.setDouble(node, helper.getNodeValue(node));

              cursor = cursor.getNext();

              if (bDEBUG != 0) {
                  break storing;
              }
            }
            helper.release();
          }
          getLayout().execute(graph);
        }

        if (store == null) {
          return;
        }

        // Removing the key first lets a later call build a fresh store.
        graph.removeData(GroupingConfig.KEY);
        graph.setNodeStore(store);

        if (bDEBUG == 0) {
            return;
        }
      }

      // mode 2: lay out the graph around fixed group nodes
      FixedNodesStage fixed = new FixedNodesStage(getLayout());
      // Group bounds come from the owner's settings through ConfiguredBoundsProvider.
      fixed.setBoundsProvider(new ConfiguredBoundsProvider(owner.getSettings()));

      fixed.doLayout(graph);
        
      if (bDEBUG == 0) {
          return;
      }
    }

    getLayout().execute(graph);
  }

  /**
   * The second argument is ignored; construction goes through the private constructor.
   */
  ConditionalLayout(GroupingConfig owner, BoundsCalculator unused)
  {
    this(owner);
  }
}
