/*
 * Builds the class-picking content shared by the dialog and the frame: a tree of classes or
 * packages and, when arrays are allowed, a second tree for arrays, placed in tabs. With only one
 * tree, that tree is shown directly under a label instead of the tab pane. applySelection takes
 * the model's view, installs its plain root in the class tree and its cumulative root in the array
 * tree, then focuses the selected tree and refreshes the owner's OK button. The owner supplies
 * that button and the accept action. Results are read from whichever tab is selected.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.Settings;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.response.tree.CallTreeBuilder;
import com.zendeno.core.response.tree.ClassRootNode;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ClassSelectionPanel extends JPanel {
   private static final int PREFERRED_WIDTH = 400;
   private static final int PREFERRED_HEIGHT = 400;
   private final SelectionOwner owner;
   private final ClassDescProvider model;
   private final boolean multipleSelection;
   private final boolean allowPackages;
   private final boolean allowArrays;
   private final boolean arrayOnly;
   private ClassTreePanel classTree;
   private ClassTreePanel arrayTree;
   private JTabbedPane tabs;
   /**
    * Null until applySelection has run, so getResult returns null before the panel is first shown.
    */
   private CallTreeBuilder selection;

   public ClassSelectionPanel(
      SelectionOwner owner, ClassDescProvider model, boolean multipleSelection, boolean allowPackages, boolean allowArrays, boolean arrayOnly
   ) {
      this.owner = owner;
      this.model = model;
      this.multipleSelection = multipleSelection;
      this.allowPackages = allowPackages;
      this.allowArrays = allowArrays;
      this.arrayOnly = arrayOnly;
      this.initTabs();
      this.initLayout();
   }

   public ClassDescProvider getModel() {
      return this.model;
   }

   public SelectionOwner getOwner() {
      return this.owner;
   }

   public boolean allowsPackages() {
      return this.allowPackages;
   }

   public boolean allowsArrays() {
      return this.allowArrays;
   }

   /**
    * Delegates to the selected tab's tree, which returns null when no node is selected or the
    * selected node yields no filter.
    */
   public ClassFilter getSelectedTarget() {
      return this.getCurrentTree().getSelection();
   }

   public CallTreeBuilder getResult() {
      return this.selection;
   }

   /**
    * The hint is set only in array-only mode, where it is shown for single selection and hidden
    * for multiple selection. Otherwise it is left as it was. The OK button is refreshed last, so
    * it reflects the selection that setTreeRoot restored.
    */
   public void applySelection() {
      this.selection = this.model.getView();
      ClassRootNode root = this.selection.getPlainRoot();
      this.classTree.setTreeRoot(root);
      if (this.allowArrays) {
         this.arrayTree.setTreeRoot(this.selection.getCumulativeRoot());
         if (this.arrayOnly) {
            this.arrayTree.setHintVisible(!this.multipleSelection);
         }
      }

      this.getCurrentTree().focusTree();
      this.refreshOkButton();
   }

   /**
    * Reported to the hosting dialog or frame as its base or default width. It returns the same
    * value as PREFERRED_WIDTH.
    */
   int getPreferredWidth() {
      return 400;
   }

   int getPreferredHeight() {
      return 400;
   }

   /**
    * Picks one of four titles: packages and arrays, packages only, arrays only, or plain classes.
    */
   String getTitle() {
      if (this.allowPackages && this.allowArrays) {
         return com.zendeno.frontend.FrontendMessages.getMessage("select.class.package.or.array.title");
      } else if (this.allowPackages) {
         return Messages2.getString("select.class.or.package.title");
      } else {
         return this.allowArrays
            ? com.zendeno.frontend.FrontendMessages.getMessage("select.class.or.array.title")
            : Messages2.getString("select.class.title");
      }
   }

   /**
    * The class tree always has arrayMode false and padded equal to allowArrays, so it gets panel
    * insets only when it sits inside tabs. arrayTree stays null without allowArrays, which is why
    * applySelection checks that flag. The change listener re-evaluates the OK button on a tab
    * switch, because the two trees enable it under different rules.
    */
   protected void initTabs() {
      boolean arrays = this.allowArrays;
      this.classTree = new ClassTreePanel(this, false, arrays);
      this.tabs = new Settings() {
         // a single tree is moved out of the tab pane in initLayout; its tab stays in place
         @Override
         public void remove(Component component) {
         }
      };
      this.tabs.addTab(this.allowPackages ? com.zendeno.frontend.FrontendMessages.getMessage("classes.and.packages.tab") : com.zendeno.frontend.FrontendMessages.getMessage("classes.tab"), this.classTree);
      if (this.allowArrays) {
         this.arrayTree = new ClassTreePanel(this, true, arrays);
         this.tabs.addTab(com.zendeno.frontend.FrontendMessages.getMessage("arrays.tab"), this.arrayTree);
      }

      this.tabs.addChangeListener(e -> this.refreshOkButton());
   }

   private void refreshOkButton() {
      this.getCurrentTree().updateOkButton();
   }

   /**
    * Must run after initTabs. A single tab happens exactly when allowArrays is false.
    */
   protected void initLayout() {
      this.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
      boolean singleTab = this.hasSingleTab();
      if (singleTab) {
         this.add(new JLabel(this.allowPackages ? com.zendeno.frontend.FrontendMessages.getMessage("available.classes.and.packages.label") : com.zendeno.frontend.FrontendMessages.getMessage("available.classes.label")));
      }

      this.add(singleTab ? this.getCurrentTree() : this.tabs, "grow, push");
   }

   /**
    * The cast holds because only ClassTreePanel instances are added as tabs. The single-tree
    * layout also relies on the tab pane still reporting its tree as selected.
    */
   private ClassTreePanel getCurrentTree() {
      return (ClassTreePanel)this.tabs.getSelectedComponent();
   }

   private boolean hasSingleTab() {
      return this.tabs.getTabCount() == 1;
   }

   /**
    * Implemented by the hosting window. Trees toggle its OK button on each selection change and
    * call accept on a double-click of a class node.
    */
   public interface SelectionOwner {
      JButton getOkButton();

      void accept();
   }
}
