/*
 * Shows one tree of classes or of arrays with quick search, a wildcard filter field, an
 * expand/collapse bar and a hint panel that can be hidden. The owning panel fills it through
 * setTreeRoot. Each selection change enables or disables the hosting window's OK button through
 * the owner's owner. getSelection turns the single selected node into a ClassFilter. A
 * ClassRootNode becomes a filter by name. A MethodGroupNode becomes a filter over one key per
 * class entry, resolved against the owner's model.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.gui.quicksearch.SearchFilterPanel;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.response.tree.ClassRootNode;
import com.zendeno.core.response.tree.MethodGroupNode;
import com.zendeno.frontend.allocation2.AttachModeWarningPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ClassTreePanel extends JPanel {
   private ClassSelectionPanel owner;
   private boolean arrayMode;
   /**
    * Chooses panel insets or zero insets in the layout.
    */
   private boolean padded;
   private QuickSearchJTree tree;
   private ScrollPane searchPanel;
   private SearchFilterPanel filterField;
   private AttachModeWarningPanel hintPanel;
   private DefaultTreeModel treeModel;

   public ClassTreePanel(ClassSelectionPanel owner, boolean arrayMode, boolean padded) {
      this.owner = owner;
      this.arrayMode = arrayMode;
      this.padded = padded;
      this.setOpaque(false);
      this.initTree();
      this.initLayout();
      this.initListeners();
   }

   public void focusTree() {
      this.tree.requestFocusInWindow();
   }

   /**
    * A ClassRootNode selection is checked first. Otherwise a MethodGroupNode gives keys, and any
    * other node or no selection yields null.
    */
   public ClassFilter getSelection() {
      String className = this.getSelectedClassName();
      ClassOrArrayKey[] classes = this.getSelectedClasses();
      if (className != null) {
         return new ClassFilter(className);
      } else {
         return classes != null ? new ClassFilter(classes, this.owner.getModel()) : null;
      }
   }

   /**
    * The selection and expanded paths are recorded before the root swap and reapplied afterwards.
    * The mapper returns each path unchanged, so a path only re-expands or reselects if its nodes
    * compare equal to nodes in the new tree.
    */
   public void setTreeRoot(ClassRootNode root) {
      TreePath selectionPath = this.tree.getSelectionPath();
      List expandedPaths = TreeUtils.getExpandedPaths(this.tree);
      this.treeModel.setRoot(null);
      this.treeModel.setRoot(root);
      TreeUtils.expandPaths(this.tree, expandedPaths, (path, model) -> path);
      if (selectionPath != null) {
         this.tree.setSelectionPath(selectionPath);
         this.tree.makeVisible(selectionPath);
      }
   }

   private void initTree() {
      this.tree = new QuickSearchJTree();
      this.tree.setSearchMode(1);
      this.tree.setRootVisible(false);
      this.tree.setShowsRootHandles(true);
      // Mode 1 is TreeSelectionModel.SINGLE_TREE_SELECTION. The getters below rely on it by
      // reading only getSelectionPath.
      this.tree.getSelectionModel().setSelectionMode(1);
      this.tree.setCellRenderer(new ClassTreeRenderer(this.arrayMode));
      // An empty placeholder root, shown until setTreeRoot supplies real content.
      this.treeModel = new DefaultTreeModel(new ClassRootNode());
      this.filterField = new SearchFilterPanel(this.tree, this.treeModel, null);
      // Filtering matches from the start of names, is case sensitive and accepts wildcards.
      this.filterField.setFromStart(true);
      this.filterField.setCaseSensitive(true);
      this.filterField.setWildcardEnabled(true);
      this.searchPanel = new ScrollPane(this.tree);
      this.hintPanel = new AttachModeWarningPanel();
   }

   private void initLayout() {
      // The tree column grows, with a one-pixel gap before the expand/collapse bar's column.
      this.setLayout(new MigLayout("insets " + (this.padded ? "panel" : "0") + ", wrap", "[grow]1[]"));
      // With hidemode 2, a hidden hint panel takes no space and leaves no gap.
      this.add(this.hintPanel, "dock north, hidemode 2");
      this.add(this.searchPanel, "grow, pushy");
      this.add(TreeUtils.createExpandCollapseBar(this.tree), "aligny top");
      this.add(SwingLafUtils.disable(new JLabel(Messages2.getString("tree.start.search.label"))));
      this.add(new JLabel(Messages2.getString("filter.label")), "newline, split 2");
      this.add(this.filterField, "growx");
   }

   private void initListeners() {
      this.tree.addTreeSelectionListener(e -> this.updateOkButton());
      this.tree.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // Only a class node accepts on a double-click, even when packages are selectable.
            if (e.getClickCount() == 2 && ClassTreePanel.this.isClassSelected()) {
               ClassTreePanel.this.owner.getOwner().accept();
            }

         }
      });
   }

   /**
    * With packages allowed, any selected node in the class tree is valid. In the array tree, or
    * without packages, only a MethodGroupNode enables OK.
    */
   private boolean canSelect() {
      TreePath selectionPath = this.tree.getSelectionPath();
      return this.owner.allowsPackages() && !this.arrayMode
         ? selectionPath != null
         : selectionPath != null && selectionPath.getLastPathComponent() instanceof MethodGroupNode;
   }

   private boolean isClassSelected() {
      TreePath selectionPath = this.tree.getSelectionPath();
      return selectionPath != null ? selectionPath.getLastPathComponent() instanceof MethodGroupNode : false;
   }

   /**
    * Returns null for no selection or for any other node type.
    */
   private ClassRootNode getSelectedNode() {
      TreePath selectionPath = this.tree.getSelectionPath();
      if (selectionPath != null) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
         if (node instanceof ClassRootNode) {
            return (ClassRootNode)node;
         }
      }

      return null;
   }

   private String getSelectedClassName() {
      ClassRootNode node = this.getSelectedNode();
      return node != null ? node.getName() : null;
   }

   /**
    * Pairs the group's class name with each entry's class id. For example, a group holding three
    * ClassInfo entries gives three keys that share one name but have different ids.
    */
   private ClassOrArrayKey[] getSelectedClasses() {
      TreePath selectionPath = this.tree.getSelectionPath();
      if (selectionPath != null) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
         if (node instanceof MethodGroupNode) {
            MethodGroupNode groupNode = (MethodGroupNode)node;
            ClassInfo[] classInfos = groupNode.getNodes();
            ClassOrArrayKey[] keys = new ClassOrArrayKey[classInfos.length];

            for(int i = 0; i < classInfos.length; ++i) {
               keys[i] = new ClassOrArrayKey(groupNode.getClassName(), classInfos[i].getClassId());
            }

            return keys;
         }
      }

      return null;
   }

   /**
    * Called by the selection listener and by the owning panel after a reload or a tab switch.
    */
   public void updateOkButton() {
      this.owner.getOwner().getOkButton().setEnabled(this.canSelect());
   }

   /**
    * Used by the owning panel in array-only mode.
    */
   public void setHintVisible(boolean visible) {
      this.hintPanel.setVisible(visible);
   }
}
