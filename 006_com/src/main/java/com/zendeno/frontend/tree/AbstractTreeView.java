/*
 * Extends the tree exporter with context actions, an optional sort submenu, a quick-search action
 * and a tree-map mode that has its own menu and toolbar builders. onInit creates the actions, and
 * it has to run before configureMenu or setActionsEnabled use them. The view mode comes from an
 * optional combo box and defaults to a plain tree. It decides which builders are handed out and
 * whether export writes the tree or the tree map. Depth-limited expansion asks for a level through
 * a lazily created ExpansionDialog and passes the result to the subclass's expandNodes.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.SearchStarter;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.view.actions.SortOrderAction;
import com.zendeno.frontend.tree.action.CollapseAllAction;
import com.zendeno.frontend.tree.action.ExpandLevelsAction;
import com.zendeno.frontend.tree.action.ShowBytecodeAction;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.ShowSourceAction;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapController;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapFooter;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapHeader;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapLegend;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeView extends AbstractTreeExporter
    implements SearchStarter, TreeMapSupport
{
  /**
   * These actions are created in onInit and added to the menu by configureMenu.
   */
  private ShowSourceAction primaryMenuItems;
  private ShowBytecodeAction secondaryMenuItems;
  private ExpandLevelsAction nodeOptions;
  private CollapseAllAction clearOptions;
  private ShowNodeDetailsAction inspectOptions;

  private FindAction toolbarActions;

  /**
   * Created by configureMenu only when getSortLabel returns a label; otherwise it stays null,
   * which setActionsEnabled and configureMenu check for.
   */
  private JMenu sortMenu;

  private ButtonGroup sortGroup;

  /**
   * Separate builders used only in tree-map mode and built once by initTreeMap.
   */
  private MenuBuilder treeMapToolbar;
  private ButtonBarBuilder treeMapSidebar;
  private ExpansionDialog expansionDialog;

  public AbstractTreeView (SectionContainer aPanel)
  {
    super (aPanel);
  }

  protected AbstractTreeView (SectionContainer aPanel, IconResources aIcons)
  {
    super (aPanel, aIcons);
  }

  public abstract void expandNodes (DefaultMutableTreeNode aNode, int aDepth, int aLevel);

  public abstract GroupingType getAggregationLevel ();

  @Override
  public void setActionsEnabled (boolean aEnabled)
  {
    super.setActionsEnabled (aEnabled);
    // toolbarActions is set in onInit, so this call needs onInit to have run first.
    toolbarActions.setEnabled (aEnabled);
    if (sortMenu != null)
    {
      sortMenu.setEnabled (aEnabled);
    }
  }

  /**
   * Like the accessors below it, this returns an action created in onInit and returns null until
   * then.
   */
  public ExpandLevelsAction storeSettings ()
  {
    return nodeOptions;
  }

  public CollapseAllAction loadSettings ()
  {
    return clearOptions;
  }

  public ShowNodeDetailsAction chooseOutputFile ()
  {
    return inspectOptions;
  }

  public ShowSourceAction getPrimaryMenuItems ()
  {
    return primaryMenuItems;
  }

  public ShowBytecodeAction getSecondaryMenuItems ()
  {
    return secondaryMenuItems;
  }

  public FindAction getToolbarActions ()
  {
    return toolbarActions;
  }


  /**
   * The tree-map controls come from the tree map held by the exporter.
   */
  public TreeMapHeader getTreeMapHeader ()
  {
    return getTreeMap ().getHeader ();
  }

  public TreeMapFooter getTreeMapFooter ()
  {
    return getTreeMap ().getFooter ();
  }

  public TreeMapController getTreeMapOverlay ()
  {
    return getTreeMap ().getController ();
  }

  public TreeMapLegend getTreeMapLegend ()
  {
    return getTreeMap ().getLegend ();
  }

  public ButtonGroup getSortGroup ()
  {
    return sortGroup;
  }

  @Override
  protected void onInit ()
  {
    super.onInit ();
    primaryMenuItems = new ShowSourceAction (this);
    secondaryMenuItems = new ShowBytecodeAction (this);
    nodeOptions = new ExpandLevelsAction (this);
    clearOptions = new CollapseAllAction ();
    inspectOptions = new ShowNodeDetailsAction (this);
    // The find action calls back into startQuickSearch on this view.
    toolbarActions = new FindAction (this::startQuickSearch);
  }

  public void expandNode (DefaultMutableTreeNode aNode)
  {
    // Expansion runs only when showExpansionDialog returns true. The depth is the spinner value
    // read through getDialogTitle, and the starting level is 0.
    if (showExpansionDialog ())
    {
      expandNodes (aNode, getExpansionDialog ().getDialogTitle (), 0);
    }
  }

  protected ExpansionDialog getExpansionDialog ()
  {
    return expansionDialog;
  }

  protected boolean showExpansionDialog ()
  {
    // The dialog is created on first use and then reused, so the spinner keeps the last chosen
    // depth.
    if (expansionDialog == null)
    {
      expansionDialog = createExpansionDialog ();
    }

    expansionDialog.setVisible (true);

    return !expansionDialog.isConfirmed ();
  }

  protected ExpansionDialog createExpansionDialog ()
  {
    return ExpansionDialog.create (this);
  }




  protected boolean usesNodeOptions ()
  {
    return true;
  }

  protected boolean hasPrimaryMenu ()
  {
    return true;
  }

  public SortOrderAction findSortOrderAction (ButtonGroup aSortGroup)
  {
    return null;
  }

  @Override
  protected void configureMenu (MenuBuilder aBuilder)
  {
    super.configureMenu (aBuilder);

    // In tree-map mode the header, footer, overlay and legend controls go in at first priority,
    // ahead of the normal-priority actions.
    if (getViewMode () == TreeViewMode.TREE_MAP)
    {
      aBuilder.addItem (getTreeMapHeader (), MenuBuilder.PRIORITY_FIRST);
      aBuilder.addItem (getTreeMapFooter (), MenuBuilder.PRIORITY_FIRST);
      aBuilder.addItem (getTreeMapOverlay (), MenuBuilder.PRIORITY_FIRST);
      aBuilder.addSeparator (MenuBuilder.PRIORITY_FIRST);
      aBuilder.addItem (getTreeMapLegend (), MenuBuilder.PRIORITY_FIRST);
      aBuilder.addSeparator (MenuBuilder.PRIORITY_FIRST);
    }

    if (hasPrimaryMenu ())
    {
      aBuilder.addAction (primaryMenuItems, MenuBuilder.PRIORITY_NORMAL);
      aBuilder.addAction (secondaryMenuItems, MenuBuilder.PRIORITY_NORMAL);
      aBuilder.addAction (inspectOptions, MenuBuilder.PRIORITY_NORMAL);
      aBuilder.addSeparator (MenuBuilder.PRIORITY_NORMAL);
    }

    if (usesNodeOptions ())
    {
      aBuilder.addAction (nodeOptions, MenuBuilder.PRIORITY_NORMAL);
      aBuilder.addAction (clearOptions, MenuBuilder.PRIORITY_NORMAL);
      aBuilder.addSeparator (MenuBuilder.PRIORITY_NORMAL);
    }

    // The submenu is built only when a subclass supplies a label, for example "Sort by name" from
    // "by name", and getSortActions must then return an array. Every action becomes a radio item
    // in one ButtonGroup, so only one order is selected at a time.
    String s = getSortLabel ();
    if (s != null)
    {
      sortMenu = new KeyBindings ("Sort " + s);
      sortMenu.setIcon (FrontendUtil.spacerIcon);
      sortGroup = new ButtonGroup ();
      SortOrderAction [] actions = getSortActions ();
      for (int i = 0, max = actions.length; i < max; i++)
      {
        JRadioButtonMenuItem actionItem = new JRadioButtonMenuItem (actions [i]);
        sortMenu.add (actionItem);
        sortGroup.add (actionItem);
      }
    }
    if (sortMenu != null)
    {
      aBuilder.addItem (sortMenu, MenuBuilder.PRIORITY_LOW);
    }

    if (hasToolbar ())
    {
      aBuilder.addAction(getToolbarActions (), MenuBuilder.PRIORITY_LOW);
      aBuilder.addSeparator (MenuBuilder.PRIORITY_LOW);
    }

    // The export action is added on every call, at low priority.
    aBuilder.addAction (getExportPanel (), MenuBuilder.PRIORITY_LOW);
    aBuilder.addSeparator (MenuBuilder.PRIORITY_LOW);
  }

  protected boolean hasToolbar ()
  {
    return true;
  }

  @Override
  protected void configureToolbar (ButtonBarBuilder aBuilder)
  {
    super.configureToolbar (aBuilder);

    if (getViewMode () == TreeViewMode.TREE_MAP)
    {
      aBuilder.addButton (getTreeMapHeader (), ButtonBarBuilder.PRIORITY_LOW);
      aBuilder.addButton (getTreeMapFooter (), ButtonBarBuilder.PRIORITY_LOW);
    }
  }

  public SortOrderAction [] getSortActions ()
  {
    return null;
  }

  protected String getSortLabel ()
  {
    return null;
  }

  public void onNodeChanged (DefaultMutableTreeNode deserializeNode)
  {
  }

  protected void expandNodesRecursive (DefaultMutableTreeNode aNode, int aDepth, int aLevel, JTree aView)
  {
    // The node is expanded even when the level has already reached the depth. If the incremented
    // level is still below aDepth, each child goes to expandNodes with that level. Example: depth
    // 2 from level 0 expands the node and passes the children level 1; their expansion raises it
    // to 2 and goes no further.
    aView.expandPath (new TreePath (aNode.getPath ()));
    if (++aLevel < aDepth)
    {
      for (int i = 0, max = aNode.getChildCount (); i < max; i++)
      {
        expandNodes ((DefaultMutableTreeNode) aNode.getChildAt (i), aDepth, aLevel);
      }
    }
  }

  public void onRefresh ()
  {
  }

  public TreeViewMode getViewMode ()
  {
    // Without a combo box the view is always a plain tree.
    TreeViewModeComboBox source = getViewModeSource ();
    if (source == null)
    {
      return TreeViewMode.TREE;
    }
    return source.getSelectedMode ();
  }

  @Override
  protected boolean writeContent (PrintWriter aWriter, File aDestination)
  {
    // Export writes whichever representation is showing, and both branches report true.
    if (getViewMode () == TreeViewMode.TREE_MAP)
    {
      writeTreemapHtml (getTreeMap (), aWriter, aDestination);
      return true;
    }
    writeTreeHtml (getTree (), aWriter, aDestination);
    return true;
  }

  public void onViewShown ()
  {
  }

  public void initTreeMap ()
  {
    // Builds the tree-map builders only once, on the first call made while in tree-map mode.
    // configureMenu and configureToolbar run against them, see the tree-map mode and so include
    // the tree-map items; configureMenu also replaces sortMenu and sortGroup when a sort label
    // exists.
    if (getViewMode () == TreeViewMode.TREE_MAP && treeMapToolbar == null)
    {
      treeMapToolbar = new MenuBuilder ();
      configureMenu (treeMapToolbar);
      treeMapSidebar = new ButtonBarBuilder (true);
      configureToolbar (treeMapSidebar);
    }
  }

  @Override
  public MenuBuilder getMenuBuilder ()
  {
    // In tree-map mode this returns null until initTreeMap has run.
    if (getViewMode () == TreeViewMode.TREE_MAP)
    {
      return treeMapToolbar;
    }
    return super.getMenuBuilder ();
  }

  @Override
  public ButtonBarBuilder getToolbarBuilder ()
  {
    if (getViewMode () == TreeViewMode.TREE_MAP)
    {
      return treeMapSidebar;
    }
    return super.getToolbarBuilder ();
  }

  protected TreeViewModeComboBox getViewModeSource ()
  {
    return null;
  }

  protected boolean hasViewModeSource ()
  {
    return getViewModeSource () != null;
  }


  protected JPanel wrapWithSidebar (JComponent aComponent)
  {
    // Produces a white panel with the header and footer components stacked on the left, held at
    // the top by vertical glue, and the given component filling the centre.
    JPanel result = new JPanel (new BorderLayout ());
    result.setBackground (Color.WHITE);
    Box box = Box.createVerticalBox ();
    box.add (getTreeMapHeader ().createComponent (false));
    box.add (getTreeMapFooter ().createComponent (false));
    box.add (Box.createVerticalGlue ());
    result.add (box, BorderLayout.WEST);
    result.add (aComponent, BorderLayout.CENTER);
    return result;
  }

}
