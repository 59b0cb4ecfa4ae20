/*
 * Editable list of snapshot files that feeds comparisons. It adds files chosen in a file dialog,
 * sorts by name or modification time from a dropdown, and opens or removes the selected snapshots.
 * Removal first finds the comparisons in the owner's ComparisonList that use a selected snapshot
 * and, after confirmation, closes them before the base list removes the entries. Its components,
 * including the comparisons action and the sort button, are created by overridden hooks and then
 * placed by SnapshotsPanel through the top and bottom toolbar builders.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ButtonUtil;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.ToolbarUtil;
import com.welneria.framework.gui.list.editable.EditableList;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.format.AgentType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SnapshotType;
import com.zendeno.frontend.comparison.actions.ComparisonAction;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportPaths;
import com.zendeno.export.MessageFlag;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class SnapshotList extends EditableList<Snapshot>
{
   public static final String SORT_ID = "sort";
   private static final Icon sortIcon = IconLoader.getIcon("sort_az_desc_16.png");

   public static final String sortByCreationItemName = "sortByCreationMenuItem";
   public static final String sortByNameItemName = "sortByNameMenuItem";

   /**
    * Orders oldest first by the sign of the long difference rather than casting it to int, which
    * could overflow; 5000 against 3000 gives 2000, so the result is 1.
    */
   private static final Comparator<Snapshot> byCreationTime =
      (s1, s2) -> {
         long v = s1.getLastModified() - s2.getLastModified();
         return v == 0 ? 0 : v > 0 ? 1 : -1;
      };

   /**
    * Compares plain file names, not paths, so snapshots in different folders with the same name
    * compare equal.
    */
   private static final Comparator<Snapshot> byName = Comparator.comparing(x -> x.getFile().getName());

   private SnapshotsPanel owner;
   private ComparisonAction comparisonsButton;
   private DropdownButton sortButton;

   public SnapshotList(SnapshotsPanel owner)
   {
      super(owner);
      this.owner = owner;
   }

   public SnapshotsPanel getOwner()
   {
      return owner;
   }

   private void sortByName()
   {
      sortWith(byName);
   }

   public void sortByCreationTime()
   {
      sortWith(byCreationTime);
   }

   /**
    * Skips the snapshot if its file is already listed. Otherwise the add is deferred through
    * IconLoader.invokeLater, so the element may not be present right after this returns.
    */
   public void addSnapshot(Snapshot snapshot)
   {
      File file = snapshot.getFile();
      for (Snapshot s : getElements())
      {
         if (s.getFile().equals(file)) return;
      }
      IconLoader.invokeLater(() -> addElement(snapshot));
   }

   @Override
   protected QuickSearchHandler createToolbar()
   {
      return new SnapshotSearchHandler(this);
   }

   public int getItemCount()
   {
      return getElementCount();
   }

   public LinkedList<Snapshot> getSelectedSnapshots()
   {
      LinkedList<Snapshot> l = new LinkedList<Snapshot>();
      // Maps each selected row index to the element at that index in getElements, in selection
      // order.
      int[] sel = getSelectedIndices();
      for (int i : sel)
      {
         l.add(getElements().get(i));
      }
      return l;
   }
   
   /**
    * Lets the user pick several snapshot files, starting from the stored snapshot directory. Files
    * already listed are dropped by file equality. For each new file the stored directory becomes
    * its parent folder, so the last new file decides it, and the settings are saved only if
    * something was new. New snapshots are appended oldest first, and one information message is
    * shown if any of them is an HPROF file.
    */
   @Override
   public void addSnapshots()
   {
      ExportPaths exportPaths
            = ProfilerConfig.getInstance().getSettingsStore().getExportPaths();

      FileChooser fileChooser = FileChooser.create().parent(owner.getHost().getParentWindow())
            .title("Add snapshots to list")
            .currentDirectory(new File(exportPaths.getSnapshotDirectory())).multiple(true);
      SnapshotType.configureFileChooser(fileChooser);
      if (fileChooser.select())
      {
         Collection<File> files = fileChooser.getSelectedFiles();
         final ArrayList<Snapshot> newSnapshots = new ArrayList<Snapshot>();
         boolean containsNew = false;
         for (File file : files)
         {
            Snapshot snapshot = new Snapshot(file);
            if (!getElements().contains(snapshot))
            {
               final Snapshot m = new Snapshot(file);
               newSnapshots.add(m);
               exportPaths.setSnapshotDirectory(file.getParent());
               containsNew = true;
            }
         }
         if (containsNew)
            ProfilerConfig.getInstance().save();

         newSnapshots.sort(byCreationTime);

         boolean hprofFound = false;
         for (Snapshot snapshot : newSnapshots)
         {
            addElement(snapshot);
            if (AgentType.forFile(snapshot.getFile()) == AgentType.HPROF)
               hprofFound = true;
         }
         refreshList();
         if (hprofFound)
            IconLoader.showMessage(this, "Limited choice of comparisons",
               "Please note: The only comparison that will show results for HPROF files is\n" +
               "\n" +
               "Memory comparisons->Objects comparison\n" +
               "\n" +
               "All other comparisons will show empty results.", JOptionPane.INFORMATION_MESSAGE, MessageFlag.HPROF_COMPARISON);
      }
   }

   @Override
   protected boolean isAddEnabled()
   {
      return false;
   }

   /**
    * Closes the comparisons that depend on the selected snapshots before removing them. The set
    * keeps each comparison once, in first-found order, so two selected snapshots used by the same
    * comparison list it once. Cancelling the confirmation returns without removing any snapshot or
    * comparison.
    */
   @Override
   protected void removeSnapshots()
   {
      ComparisonList comparisonList = owner.getComparisonList();
      Set<Comparison> usedComparisons = new LinkedHashSet<Comparison>();
      int[] indexes = getSelectedIndices();
      for (int i : indexes)
      {
         usedComparisons.addAll(comparisonList.comparisonsUsing(getElements()
            .get(i)));
      }
      if (usedComparisons.size() > 0)
      {
         StringBuilder s = new StringBuilder();

         // The wording follows the number of selected rows, one versus several.
         if (indexes.length == 1)
            s.append("The selected snapshot is used by");
         else
            s.append("The selected snapshots are used by");

         s.append(" the following comparisons:\n\n");
         for (Comparison c : usedComparisons)
            s.append("* ").append(c.getInfo().getName()).append("\n");

         s.append("\nIf you remove ");
         if (indexes.length == 1)
            s.append("this snapshot");
         else
            s.append("these snapshots");
         s.append(", the above comparisons will be closed.\n\n");
         s.append("Do you wish to proceed?");
         ProceedOption doProceed = IconLoader.showConfirmation(owner, "Confirm closing related comparisons",
            s.toString(), ProceedOption.PROCEED, ProceedOption.CANCEL,
            JOptionPane.QUESTION_MESSAGE);
         if (!doProceed.isProceed()) return;

         for (Comparison comparison : usedComparisons)
            comparisonList.removeComparison(comparison);
      }

      super.removeSnapshots();
   }

   @Override
   protected String getItemName(boolean pluralize)
   {
      return pluralize ? "snapshots" : "snapshot";
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();
      // Created here because addActions, updateActionStates and createBottomToolbar all use it.
      comparisonsButton = new ComparisonAction(this);
   }

   /**
    * Builds the dropdown sort button with its two menu items; createTopToolbar reads sortButton,
    * so this must have run first.
    */
   @Override
   protected void createSortButton()
   {
      super.createSortButton();

      JPopupMenu sortPopup = new JPopupMenu();
      addMenuItem(sortPopup, "Sort By Creation Time", sortByCreationItemName,
         evt -> sortByCreationTime());
      addMenuItem(sortPopup, "Sort By Name", sortByNameItemName, evt -> sortByName());

      sortButton = new DropdownButton(null, sortIcon, sortPopup);
      sortButton.setName(SORT_ID);
      sortButton.setToolTipText("Sort the list of snapshots");
      ButtonUtil.configure(sortButton);
   }

   /**
    * Names each item with one of the public name constants and wires its listener.
    */
   private void addMenuItem(JPopupMenu menu, String text, String name, ActionListener listener)
   {
      JMenuItem item = menu.add(text);
      item.setName(name);
      item.addActionListener(listener);
   }

   /**
    * Context menu: the host's file actions, then comparisons and remove, then move up and down,
    * with separators between the groups.
    */
   @Override
   protected void addActions(MenuBuilder b)
   {
      AnalysisHost host = owner.getHost();
      b.addAction(host.getOpenAction(), MenuBuilder.ALL);
      b.addAction(host.getSaveAction(), MenuBuilder.ALL);
      b.addAction(host.getReloadAction(), MenuBuilder.ALL);
      b.addAction(host.getCloseAction(), MenuBuilder.ALL);
      b.addSeparator(MenuBuilder.ALL);
      b.addAction(comparisonsButton, MenuBuilder.ALL);
      b.addAction(getRemoveAction(), MenuBuilder.ALL);
      b.addSeparator(MenuBuilder.ALL);
      b.addAction(getMoveUpAction(), MenuBuilder.ALL);
      b.addAction(getMoveDownAction(), MenuBuilder.ALL);
   }

   @Override
   protected void updateActionStates()
   {
      super.updateActionStates();
      // Comparisons are offered only while at least one row is selected.
      comparisonsButton.setEnabled(getSelectedIndices().length > 0);
   }

   @Override
   protected boolean isSortable()
   {
      return false;
   }

   @Override
   protected void configureScrollPane(JScrollPane pane)
   {
      pane.setBorder(null);
   }

   /**
    * Expects createSortButton to have set sortButton; the add action's button sits to its left.
    */
   public Box createTopToolbar()
   {
      Box result = Box.createHorizontalBox();
      result.add(ToolbarUtil.wrap((AbstractButton) getAddAction().createButton(false)));
      result.add(ToolbarUtil.wrap((AbstractButton) sortButton));
      return result;
   }

   /**
    * The glue pushes the move buttons to the right edge, leaving comparisons and remove on the
    * left.
    */
   public Box createBottomToolbar()
   {
      Box result = Box.createHorizontalBox();
      result.add(ToolbarUtil.wrap((AbstractButton) comparisonsButton.createButton(false)));
      result.add(ToolbarUtil.wrap((AbstractButton) getRemoveAction().createButton(false)));
      result.add(Box.createHorizontalGlue());
      result.add(ToolbarUtil.wrap((AbstractButton) getMoveUpAction().createButton(false)));
      result.add(ToolbarUtil.wrap((AbstractButton) getMoveDownAction().createButton(false)));
      return result;
   }

   /**
    * Asks for confirmation only when more than one row is selected; with none selected, an empty
    * array is passed and nothing opens.
    */
   public void openSelected()
   {
      if (getSelectedIndices().length > 1)
      {
         ProceedOption doProceed = IconLoader.showConfirmation(this, "Confirm opening multiple snapshots",
            "Opening multiple snapshots may consume a lot of memory and take a long time.\n" +
               "\n" +
               "Do you wish to proceed?",
            ProceedOption.PROCEED, ProceedOption.CANCEL,
            JOptionPane.QUESTION_MESSAGE);
         if (!doProceed.isProceed()) return;
      }

      owner.openSnapshots(getSelectedSnapshotArray());
   }

   /**
    * Sorts the list from getAllElements and hands it back to setElements to replace the content.
    */
   private void sortWith(Comparator<Snapshot> c)
   {
      List<Snapshot> ss = getAllElements();
      ss.sort(c);
      setElements(ss);
   }

   /**
    * Array form of the selection, passed to SnapshotsPanel.openSnapshots.
    */
   private Snapshot[] getSelectedSnapshotArray()
   {
      int[] rows = getSelectedIndices();
      Snapshot[] snapshots = new Snapshot[rows.length];
      for (int i = 0; i < rows.length; i++)
         snapshots[i] = getElements().get(rows[i]);
      return snapshots;
   }
}
