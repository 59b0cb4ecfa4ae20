/*
 * Shows the classes of a ClassSource as a tree and lets the user pick a class, or a package when
 * allowed; the choice is reported as a slash-joined path. Change events from the source only mark
 * the tree dirty. The tree is refilled by rescan, either the next time the dialog is shown or when
 * Synchronize is pressed. rescan runs a ScanTask under a ProgressDialog, building a fresh model on
 * a full rescan and adding into the current model otherwise. The two listener classes call back
 * into updateOkButton and isSelectableAt, and a double click on the selected node ends the dialog
 * through cancel, which records the chosen path.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.SearchableTree;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for choosing a class, or optionally a package, from a
 * {@link ClassSource} shown as a tree.
 *
 * <p>Dialogs are not instantiated directly but are created using the static
 * {@link ClassChooserDialog#create create(Window,String,boolean,String)} method on
 * this class.
 *
 * <p>The tree is filled by a {@link ScanTask} which can be cancelled.
 */
public class ClassChooserDialog extends OkCancelDialog
   implements SourceChangeListener
{
   private static final int dialogWidth = 450;
   private static final int dialogHeight = 450;
   public static final Icon refreshIcon
         = IconLoader.loadIcon("refresh_16.png");
   private static final Icon packageIcon
         = IconLoader.loadIcon("package_16.png");
   private static final Icon classIcon
         = IconLoader.loadIcon("class_16.png");

   /**
    * Package-private so that ScanTask can read the source it scans.
    */
   ClassSource source;
   private JLabel infoLabel;
   private JTree tree;
   private ClassTreeCellRenderer cellRenderer;
   private JScrollPane scrollPane;
   private JButton synchronizeButton;
   /**
    * Set by setSource or by an event asking for a full rescan, and cleared only at the end of
    * rescan.
    */
   private boolean fullRescan;
   /**
    * Marks the tree as out of date, so that the next setVisible(true) rescans it.
    */
   private boolean dirty;
   /**
    * Null until cancel records the selection, and reset to null each time the dialog is shown.
    */
   private String selectedPath;
   private String infoText;
   private boolean allowPackages;
   /**
    * Returned as the help key; it is not used as the window title.
    */
   private String title;

   /**
    * Static factory method for the dialog.
    * @param owner the owner window
    * @param infoText the info label text onscreen
    * @param allowPackages whether packages may be selected
    * @param title the key returned by {@link #getHelpKey()}
    * @return the configured ClassChooserDialog instance
    */
   public static ClassChooserDialog create(
         Window owner, String infoText, boolean allowPackages, String title)
   {
      // The owner must be an AppFrame or an AppDialog; any other Window fails the cast in the else
      // branch.
      ClassChooserDialog dialog;
      if (owner instanceof AppFrame)
      {
         dialog = new ClassChooserDialog((AppFrame)owner);
      }
      else
      {
         dialog = new ClassChooserDialog((AppDialog)owner);
      }
      // The fields are stored before buildDialog runs, so the overridden hooks it invokes already
      // see them.
      dialog.configure(infoText, allowPackages, title);
      return dialog;
   }

   protected ClassChooserDialog(AppFrame owner)
   {
      super(owner);
   }

   protected ClassChooserDialog(AppDialog owner)
   {
      super(owner);
   }

   protected String getHelpKey()
   {
      return title;
   }

   protected String getDialogTitle2()
   {
      // Yields "Select a Class or Package" when packages are allowed.
      return "Select a Class"+(allowPackages?" or Package":"");
   }

   protected JComponent createContent()
   {
      // A single growing column with three rows: the info label, the tree (which takes the spare
      // height) and the search hint, separated by related gaps.
      JPanel mainPanel = new JPanel(new MigLayout(
            "insets 0, fill, wrap", "[grow]", "[]rel[grow]rel[]"));
      mainPanel.add(infoLabel);
      mainPanel.add(scrollPane, "grow");
      JLabel searchLabel = new JLabel(
            "Type into the tree to start quick search");
      searchLabel.setEnabled(false);
      mainPanel.add(searchLabel);
      return mainPanel;
   }

   protected void configure(String infoText, boolean allowPackages,
         String title)
   {
      this.infoText = infoText;
      this.allowPackages = allowPackages;
      this.title = title;
      buildDialog();
   }

   public void actionPerformed(ActionEvent ae)
   {
      if (ae.getSource() == synchronizeButton)
      {
         // Synchronize always forces a full rescan into a new model.
         rescan(true);
      }
      else
      {
         super.actionPerformed(ae);
      }
   }

   public void onSourceChanged(SourceChangeEvent e)
   {
      dirty = true;
      // A later partial-change event never clears a pending full rescan; both flags are reset only
      // by rescan.
      if (e.getFullRescan()) fullRescan = true;
   }

   public void setVisible(boolean visible)
   {
      if (visible)
      {
         // Cleared so that a choice from an earlier showing is not reported again.
         selectedPath = null;
         // The rescan runs before the window appears, so the tree is current when it is shown.
         refreshIfDirty();
      }
      super.setVisible(visible);
   }

   public String getSelectedPath()
   {
      return selectedPath;
   }

   public void setSource(ClassSource source)
   {
      // An equal source keeps both the tree and the listener registration; for
      // CompositeClassSource, equality means the same member sources in the same order.
      if (source != null && source.equals(this.source)) return;
      if (this.source != null) this.source.removeListener(this);
      this.source = source;
      if (source != null) source.addListener(this);
      fullRescan = true;
      dirty = true;
      // The tree is emptied at once, but it is only refilled by the next rescan.
      resetTree();
   }

   public ClassSource getSource()
   {
      return source;
   }

   public ClassTreeCellRenderer getCellRenderer()
   {
      return cellRenderer;
   }

   public void resetTree()
   {
      if (tree != null)
      {
         // Guarded because tree is only created in createButtons.
         tree.setModel(new DefaultTreeModel(new TreeDirectoryNode()));
      }
   }

   protected int getContentWidth()
   {
      return dialogWidth;
   }

   protected int getContentHeight()
   {
      return dialogHeight;
   }

   protected void createButtons()
   {
      super.createButtons();
      infoLabel = new JLabel(infoText);
      tree = new SearchableTree(new DefaultTreeModel(new TreeDirectoryNode()));
      cellRenderer = new ClassTreeCellRenderer();
      cellRenderer.setPackageIcon(packageIcon);
      cellRenderer.setClassIcon(classIcon);
      tree.setCellRenderer(cellRenderer);
      // The root is hidden and root handles are shown, so top-level packages form the first
      // visible level.
      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);
      tree.putClientProperty("JTree.lineStyle", "Angled");
      tree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
      scrollPane = new JScrollPane(tree);
      synchronizeButton = new JButton("Synchronize", refreshIcon);
      // OK stays disabled until updateOkButton sees a selection that may be chosen.
      getPrimaryButton().setEnabled(false);
   }

   protected void addCustomButtons(JPanel buttonPanel)
   {
      super.addCustomButtons(buttonPanel);
      // Placed at the left with a fixed height, in the same size group as the other buttons.
      buttonPanel.add(synchronizeButton,
            "tag left, h "+SwingUtils.BUTTON_HEIGHT+"!, sgy buttons");
   }

   protected void addListeners()
   {
      super.addListeners();
      tree.addTreeSelectionListener(new ClassChooserSelectionListener(this));
      tree.addMouseListener(new ClassChooserMouseListener(this));
      synchronizeButton.addActionListener(this);
   }

   private void refreshIfDirty()
   {
      if (dirty) rescan(fullRescan);
   }

   boolean isSelectableAt(MouseEvent e)
   {
      // This local shadows the selectedPath field.
      TreePath selectedPath = tree.getPathForLocation(e.getX(), e.getY());
      TreePath sp2 = tree.getSelectionPath();
      // A double click counts only when it lands on the node that is already selected.
      if (sp2 == null || selectedPath == null
            || !sp2.equals(selectedPath)) return false;
      TreeDirectoryNode node = (TreeDirectoryNode)sp2.getLastPathComponent();
      // Directory nodes are selectable only when packages are allowed.
      return allowPackages || !node.isDirectory();
   }

   final void updateOkButton()
   {
      TreePath selPath = tree.getSelectionPath();
      TreeDirectoryNode node;
      boolean enabled = false;
      if (selPath != null)
      {
         node = (TreeDirectoryNode)selPath.getLastPathComponent();
         enabled = allowPackages || !node.isDirectory();
      }
      getPrimaryButton().setEnabled(enabled);
   }

   /**
    * Records the selected path before the dialog closes.
    */
   protected void cancel()
   {
      // Compute selected path before cancelling.
      StringBuilder selPathB = new StringBuilder();
      TreePath path = tree.getSelectionPath();
      // Starts at 1 to skip the hidden root; for example root > java > lang > String gives
      // java/lang/String.
      for (int b=1; b<path.getPathCount(); b++)
      {
         if (selPathB.length() > 0) selPathB.append('/');
         selPathB.append(path.getPathComponent(b).toString());
      }
      selectedPath = selPathB.toString();
      super.cancel();
   }

   private void rescan(boolean full)
   {
      // ScanTask passes this flag to populateTree as the cancel check, and ScanCompletion sets it
      // when the progress dialog is cancelled.
      CancelFlag progress = new CancelFlag();
      // A full rescan fills a detached model. A partial rescan adds into the model the tree is
      // already showing.
      DefaultTreeModel newModel = full ? new DefaultTreeModel(
            new TreeDirectoryNode()) : (DefaultTreeModel)tree.getModel();
      ScanTask task = new ScanTask(this, newModel, full, progress);
      ProgressDialog dialog = new ProgressDialog(AppFrame.getMainFrame(),
            "Please Wait",
            false, "Scanning classpath ...", null, true, null, task);
      dialog.setOnCancel(new ScanCompletion(this, progress));
      dialog.setVisible(true);
      // The new model is swapped in once setVisible on the progress dialog returns.
      if (full) tree.setModel(newModel);
      // Descends through only children, for example root → com → welneria with three children, and
      // then expands that path.
      expandSingleChild((DefaultMutableTreeNode)newModel.getRoot());
      // Both flags are cleared even if the scan was cancelled partway.
      fullRescan = false;
      dirty = false;
   }

   private void expandSingleChild(DefaultMutableTreeNode root)
   {
      if (root.getChildCount() == 1)
      {
         expandSingleChild((DefaultMutableTreeNode)root.getChildAt(0));
      }
      else
      {
         tree.expandPath(new TreePath(root.getPath()));
      }
   }
}
