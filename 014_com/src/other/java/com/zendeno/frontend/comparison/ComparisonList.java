/*
 * Shows comparisons as items of a tab panel and keeps a parallel list of them for lookups by
 * snapshot. addComparison and removeComparison update both the tab items and that list. A tab the
 * panel removes itself is routed back through removeComparison. Selection changes recompute
 * whether navigation to a following or preceding tab is possible.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views.tabs.ItemTabPanel;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
   This class holds the list of comparisons of a comparison tab page.
*/

public class ComparisonList extends ItemTabPanel<AnalysisHost>
{
   public static final ComparisonType TYPE = new ComparisonType();
   /**
    * Insertion-ordered mirror of the tab items; getComparisons returns this live list, not a copy.
    */
   private List<Comparison> comparisons = new LinkedList<Comparison>();

   public ComparisonList(AnalysisHost model)
   {
      super(model, TYPE);
      initPanel();
      setPreferredSize(new Dimension(100, 100));
   }

   @Override
   public Icon getIcon(boolean expand)
   {
      return null;
   }

   @Override
   public String getKey()
   {
      return "zendeno.comparisons";
   }
   
   public void addComparison(Comparison comparison)
   {
      comparisons.add(comparison);
      ComparisonInfo p = comparison.getInfo();
      addItem(p.getName(), p.getDescription(), comparison);
      showItem(comparison);
      refresh();
   }

   public void removeComparison(Comparison comparison)
   {
      removeItem(comparison);
      comparisons.remove(comparison);
      refresh();
   }

   public List<Comparison> getComparisons()
   {
      return comparisons;
   }

   public void closeComparison(Comparison c)
   {
      closeItem(c.getInfo().getName(), c);
   }
   
   @Override
   protected void onItemRemoved(AutoUpdatable<AnalysisHost> c)
   {
      // Keeps the comparisons list in step when the panel drops a tab.
      removeComparison((Comparison) c);
   }
   
   // Snapshots

   /**
      Gets the index of a snapshot in the selected comparison, or
      -1 if there is no comparison selected.
   */
   public int indexOfSnapshot(Snapshot s)
   {
      Comparison c = getSelectedComparison();
      if (c == null) return -1;
      // Matching is by snapshot file, since Snapshot equality compares files only.
      return c.getInfo().getSnapshots().indexOf(s);
   }


   public Comparison getSelectedComparison()
   {
      return (Comparison) getSelectedItem();
   }

   /**
      Returns a list of all comparisons that use the given snapshot
   */
   public List<Comparison> comparisonsUsing(Snapshot snapshot)
   {
      List<Comparison> result = new LinkedList<Comparison>();
      for (Comparison c : comparisons)
      {
         // A comparison is added at most once, however many times it holds the snapshot.
         if (c.getInfo().getSnapshots().contains(snapshot))
            result.add(c);
      }
      return result;
   }

   @Override
   public void onItemAdded(AutoUpdatable<AnalysisHost> item)
   {
      showItem(item);
   }


   @Override
   protected void onSelectionAdded()
   {
      super.onSelectionAdded();
      updateButtons();
   }

   @Override
   protected void onSelectionRemoved()
   {
      super.onSelectionRemoved();
      updateButtons();
   }

   private void updateButtons()
   {
      int i = getSelectedIndex();
      // The first flag is true when a tab follows the selected one and the second when one
      // precedes it; with three tabs and index 0 this passes true, false.
      getModel().getNavigator().updateNavigation(i < getTabCount() - 1, i > 0);
   }
}
