/*
 * Shows one tree of package and class nodes, with a filter field, an expansion toolbar, an
 * optional recursive checkbox and a search hint, and turns the tree selection into a ClassSpec.
 * The owning ClassSelectPanel supplies roots through setTreeRoot and reads getSelection. Each
 * selection change updates the host's OK button, and a double-click on a class node confirms
 * through the host. In arrays mode only class nodes are selectable, and the renderer shows package
 * nodes as array containers.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ComponentScrollPane;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.gui.tree.SearchableTree;
import com.welneria.framework.gui.tree.TreeFilterField;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.ClassKey;
import com.zendeno.core.source.classes.tree.ClassNode;
import com.zendeno.core.source.classes.tree.PackageNode;
import com.zendeno.core.source.selection.ClassSpec;
import com.zendeno.frontend.liveness2.hint.HintPanel;
import com.zendeno.frontend.ui.ViewMessages;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ClassTreePanel extends JPanel {
  private ClassSelectPanel panel;
  private boolean arraysMode;
  /**
   * True gives the layout panel insets; false gives zero insets.
   */
  private boolean panelInsets;

  private SearchableTree tree;
  private ComponentScrollPane treeScroll;
  private JCheckBox recursiveBox;
  private TreeFilterField filterField;
  private HintPanel searchHint;
  private DefaultTreeModel treeModel;

  public ClassTreePanel(ClassSelectPanel panel, boolean arraysMode, boolean panelInsets) {
    this.panel = panel;
    this.arraysMode = arraysMode;
    this.panelInsets = panelInsets;
    setOpaque(false);
    initComponents();
    layoutComponents();
    addListeners();
  }

  public void focusTree() {
    tree.requestFocusInWindow();
  }

  /**
   * A package yields a package spec carrying the recursive flag. A class node yields a spec of
   * ClassKeys built from its descriptors, in either tab. No selection yields null.
   */
  public ClassSpec getSelection() {
    String packageName = getSelectedPackageName();
    ClassKey[] arrays = getSelectedArrays();

    if(packageName != null) {
      return new ClassSpec(packageName, recursiveBox.isSelected());
    } else if(arrays != null) {
      return new ClassSpec(arrays, panel.getSession());
    } else {
      return null;
    }
  }

  public void setTreeRoot(PackageNode root) {
    // The filter is cleared only for a different root object, so reloading the same root keeps the
    // user's filter text.
    if(root != treeModel.getRoot()) {
      filterField.setText("");
    }

    // keep expansion and selection across the root replacement
    TreePath selectionPath = tree.getSelectionPath();
    // Expansion is captured before the root swap because a structure change collapses the JTree;
    // saved paths are reapplied unchanged afterwards.
    List list = TreeUtil.getExpandedPaths(tree);
    treeModel.setRoot(null);
    treeModel.setRoot(root);
    TreeUtil.restoreExpandedPaths(tree, list, (p, model) -> p);
    if(selectionPath != null) {
      tree.setSelectionPath(selectionPath);
      tree.makeVisible(selectionPath);
    }
  }

  private void initComponents() {
    tree = new SearchableTree();
    tree.setTreeMode(1);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    // Single selection matches the selection helpers, which all read just getSelectionPath.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new ClassTreeRenderer(arraysMode));
    treeModel = new DefaultTreeModel(new PackageNode());
    filterField = new TreeFilterField(tree, treeModel, null);
    // The filter matches from the start of a node's name, case-sensitively, with wildcards.
    filterField.setFromStart(true);
    filterField.setCaseSensitive(true);
    filterField.setWildcardEnabled(true);
    treeScroll = new ComponentScrollPane(tree);

    // Starts checked, so package specs are recursive unless the user unticks it.
    recursiveBox = new JCheckBox(ViewMessages.getString("recursive.checkbox"), true);
    searchHint = new HintPanel();
  }

  private void layoutComponents() {
    setLayout(new MigLayout("insets " + (panelInsets ? "panel" : "0") + ", wrap", "[grow]1[]"));
    add(searchHint, "dock north, hidemode 2");
    add(treeScroll, "grow, pushy");
    add(TreeUtil.createExpansionToolbar(tree), "aligny top");

    // Without packages the checkbox is not added, but updateButtons still toggles it.
    if(panel.isPackagesAllowed()) {
      add(recursiveBox, "spanx");
    }
    add(EdtRunner.asHintLabel(new JLabel(ActionLabels.getString("tree.start.search.label"))));

    add(new JLabel(ActionLabels.getString("filter.label")), "newline, split 2");
    add(filterField, "growx");
  }

  private void addListeners() {
    tree.addTreeSelectionListener(e -> updateButtons());

    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only class nodes confirm on double-click, so double-clicking a package does not confirm
        // the dialog.
        if(e.getClickCount() == 2 && isClassSelected()) {
          panel.getHost().confirm();
        }
      }
    });
  }

  private boolean canSelect() {
    TreePath selectionPath = tree.getSelectionPath();
    // Outside arrays mode with packages allowed, any selected node enables OK. Otherwise only a
    // ClassNode does; for example, in a class-only dialog a selected package leaves OK disabled.
    if(panel.isPackagesAllowed() && !arraysMode) {
      return selectionPath != null;
    } else {
      return selectionPath != null && selectionPath.getLastPathComponent() instanceof ClassNode;
    }
  }

  private boolean isPackageSelected() {
    TreePath selectionPath = tree.getSelectionPath();
    return selectionPath != null && selectionPath.getLastPathComponent() instanceof PackageNode;
  }

  private boolean isClassSelected() {
    TreePath selectionPath = tree.getSelectionPath();
    if(selectionPath == null) return false;
    return selectionPath.getLastPathComponent() instanceof ClassNode;
  }

  private PackageNode getSelectedPackage() {
    TreePath selectionPath = tree.getSelectionPath();
    if(selectionPath != null) {
      DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
      if(lastPathComponent instanceof PackageNode) {
        return (PackageNode)lastPathComponent;
      }
    }

    return null;
  }

  private String getSelectedPackageName() {
    PackageNode aPackage = getSelectedPackage();
    if(aPackage != null) {
      return aPackage.getPackageName();
    } else {
      return null;
    }
  }

  private ClassKey[] getSelectedArrays() {
    TreePath selectionPath = tree.getSelectionPath();
    if(selectionPath != null && selectionPath.getLastPathComponent() instanceof ClassNode) {
      ClassNode arrays = (ClassNode)selectionPath.getLastPathComponent();
      ClassDescriptor2[] descriptors = arrays.getDescriptors();
      // One key per descriptor; a node without descriptors gives an empty array, not null.
      ClassKey[] selected = new ClassKey[descriptors.length];
      for(int i = 0; i < descriptors.length; i++) {
        selected[i] = new ClassKey(descriptors[i]);
      }
      return selected;
    } else {
      return null;
    }
  }

  public void updateButtons() {
    boolean enabled = canSelect();
    panel.getHost().getOkButton().setEnabled(enabled);
    // Recursion only applies to packages, so the box is enabled only while a selectable package is
    // selected.
    recursiveBox.setEnabled(enabled && isPackageSelected());
  }

  public void setHintVisible(boolean visible) {
    searchHint.setVisible(visible);
  }
}
