/*
 * Gives filterable tree views their shared behaviour: toolbar actions for opening, expanding,
 * collapsing, sorting and the legend, a filter bar, depth-limited expansion through
 * ExpansionDialog, and collection of selected objects for a legend target. createComponents builds
 * the actions and the filter bar, which setViewEnabled, buildToolBar and the show/hide handlers
 * then use, so it must run first. Subclasses supply getConnectionInfo and expandToDepth, and
 * switch toolbar groups off through the show* and useLegend hooks. The legend is built lazily from
 * the cell renderer and cached. updateLegend pushes it to the session's legend target, and
 * resetLegend discards the cache.
 */
package com.zendeno.frontend.tree.expansion;

import com.welneria.framework.gui.event.PathEvent;
import com.welneria.framework.gui.filter.FilterBar;
import com.welneria.framework.gui.filter.Filterable;
import com.welneria.framework.gui.toolbar.ButtonBuilder;
import com.welneria.framework.gui.toolbar.ToolBuilder;
import com.zendeno.core.session.connection.ConnectionInfo;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.TreeData;
import com.zendeno.frontend.view.base.FilterContext;
import com.zendeno.frontend.view.base.FilterModel;
import com.zendeno.frontend.view.base.FilterOwner;
import com.zendeno.frontend.view.base.NodeData;
import com.zendeno.frontend.view.base.TitleButton;
import com.zendeno.frontend.view.base.criteria.FilterCriterion;
import com.zendeno.frontend.view.base.tree.action.CollapseAction;
import com.zendeno.frontend.view.base.tree.action.ExpandAction;
import com.zendeno.frontend.view.base.tree.action.ExpandDepthAction;
import com.zendeno.frontend.view.base.tree.action.LegendAction;
import com.zendeno.frontend.view.base.tree.action.OpenAction;
import com.zendeno.frontend.view.base.tree.action.SortAction;
import com.zendeno.frontend.view.base.tree.legend.Legend;
import com.zendeno.frontend.view.base.tree.legend.LegendEntry;
import com.zendeno.frontend.view.base.tree.legend.LegendRenderer;
import com.zendeno.frontend.view.base.tree.legend.LegendTarget;
import com.zendeno.frontend.view.base.tree.legend.SelectionRenderer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class TreeViewPanel<F extends TreeData> extends TreePanel<F> implements Filterable, FilterOwner
{
    private ExpandAction expandAction;
    private CollapseAction collapseAction;
    private SortAction sortAction;
    private LegendAction legendAction;
    private OpenAction openAction;
    private ExpandDepthAction expandDepthAction;
    private FilterBar filterBar;
    private TitleButton titleButton;
    private ExpansionDialog expansionDialog;
    private Legend legend;

    public TreeViewPanel(FilterContext<F> filterContext)
    {
        super(filterContext);
    }

    protected TreeViewPanel(FilterContext<F> filterContext, FilterModel<F> filterModel)
    {
        super(filterContext, filterModel);
    }

    @Override
	public void setViewEnabled(boolean enabled)
    {
        super.setViewEnabled(enabled);
        filterBar.setEnabled(enabled);
        if (titleButton != null)
        {
            titleButton.setEnabled(enabled);
        }
    }

    public SortAction getSortAction()
    {
        return sortAction;
    }

    public LegendAction getLegendAction()
    {
        return legendAction;
    }

    public OpenAction getOpenAction()
    {
        return openAction;
    }

    public ExpandDepthAction getExpandDepthAction()
    {
        return expandDepthAction;
    }
    public ExpandAction getExpandAction()
    {
        return expandAction;
    }
    public CollapseAction getCollapseAction()
    {
        return collapseAction;
    }
    public FilterBar getFilterBar()
    {
        return filterBar;
    }

    @Override
	protected void createComponents()
    {
        super.createComponents();
        // Every action except the legend action is given this panel.
        expandAction = new ExpandAction(this);
        collapseAction = new CollapseAction(this);
        sortAction = new SortAction(this);
        legendAction = new LegendAction();
        openAction = new OpenAction(this);
        expandDepthAction = new ExpandDepthAction(this);
        filterBar = new FilterBar(this);
    }

    @Override
	public void onShow()
    {
        // The expand-to-depth action is usable only while the view is shown; onHide disables it
        // again.
        super.onShow();
        expandDepthAction.setEnabled(true);
    }

    @Override
	public void onHide()
    {
        super.onHide();
        expandDepthAction.setEnabled(false);
    }

    public void expandWithDialog(DefaultMutableTreeNode node)
    {
        // A cancelled dialog leaves the tree unchanged. Otherwise expansion starts at node with
        // the level counter at 0.
        if (showExpansionDialog())
        {
            expandToDepth(node, getExpansionDialog().getDepth(), 0);
        }
    }

    protected ExpansionDialog getExpansionDialog()
    {
        return expansionDialog;
    }
    protected boolean showExpansionDialog()
    {
        // The dialog is created once and reused, so the depth last chosen stays in its spinner for
        // the next call.
        if (expansionDialog == null)
        {
            expansionDialog = createExpansionDialog();
        }
        expansionDialog.setVisible(true);
        return !expansionDialog.isCancelled();
    }

    protected ExpansionDialog createExpansionDialog()
    {
        return new ExpansionDialog(this);
    }

    protected boolean showSortActions()
    {
        return true;
    }

    protected boolean showOpenActions()
    {
        return true;
    }

    protected boolean showExpandActions()
    {
        return true;
    }

    protected boolean useLegend()
    {
        return true;
    }

    @Override
    protected void buildToolBar(ToolBuilder tb)
    {
        super.buildToolBar(tb);
        if (showOpenActions())
        {
            tb.add(openAction, ToolBuilder.GROUP);
        }
        if (showExpandActions())
        {
            tb.add(expandAction, ToolBuilder.GROUP);
            tb.add(collapseAction, ToolBuilder.GROUP);
        }
        // The separating gap is added only when at least one of the open or expand groups was
        // added.
        if (showOpenActions() || showExpandActions())
        {
            tb.addGap(ToolBuilder.GROUP);
        }
        // The sort hook governs both the sort and the legend buttons.
        if (showSortActions())
        {
            tb.add(sortAction, ToolBuilder.GROUP);
            tb.add(legendAction, ToolBuilder.GROUP);
            tb.addGap(ToolBuilder.GROUP);
        }
        // Right-aligned items are added in the order title button, filter bar, status bar, and the
        // filter bar and status bar are each followed by a gap.
        if (getTitleKey() != null)
        {
            titleButton = new TitleButton(this);
            titleButton.setIcon(Icons.FILTER);
            tb.add(titleButton, ToolBuilder.RIGHT);
        }

        if (showFilterBar())
        {
            tb.add(getFilterBar(), ToolBuilder.RIGHT);
            tb.addGap(ToolBuilder.RIGHT);
        }

        tb.add(getStatusBar(), ToolBuilder.RIGHT);
        tb.addGap(ToolBuilder.RIGHT);
    }

    @Override
    protected void addTrailingItems(ToolBuilder tb)
    {
        super.addTrailingItems(tb);
        // expandDepthAction thus appears at the left of the toolbar and also, through
        // configureButtons, in the button row.
        tb.add(expandDepthAction, ToolBuilder.LEFT);
    }

    @Override
	protected void configureButtons(ButtonBuilder builder)
    {
        super.configureButtons(builder);
        // the depth button is placed on the left side without a spacer
        AbstractButton btnDepth = builder.button(expandDepthAction, ButtonBuilder.ROW);
        btnDepth.putClientProperty("moveToLeft", true);
        btnDepth.putClientProperty("preventSpacer", Boolean.TRUE);
        builder.endRow(ButtonBuilder.ROW);
    }

    protected boolean showFilterBar()
    {
        return true;
    }

    /**
     * These are defaults for views without filtering: no criteria, no title key, no node accepted,
     * and sort and open modes of 0.
     */
    @Override
	public List<FilterCriterion> getFilterCriteria()
    {
        return null;
    }

    @Override
	public String getTitleKey()
    {
        return null;
    }

    @Override
	public boolean accepts(int node, boolean leaf)
    {
        return false;
    }

    @Override
	public int getSortMode()
    {
        return 0;
    }

    @Override
	public int getOpenMode()
    {
        return 0;
    }

    public abstract ConnectionInfo getConnectionInfo();

    /**
     * This is a no-op hook for subclasses; getNodeData likewise returns null by default.
     */
    public void onNodeClicked(DefaultMutableTreeNode node)
    {
    }

    public abstract void expandToDepth(DefaultMutableTreeNode node, int depth, int allDepth);

    /**
     * Expands node, then counts it as one level. Children go to expandToDepth, not to this method,
     * so each subclass decides how they expand. With depth 2 and allDepth 0, node is expanded, the
     * counter becomes 1, and the children are called with 1. If they come back here, they are
     * expanded and the counter reaches 2, which stops further descent. Depth 1 expands only node.
     */
    protected void expandTree(DefaultMutableTreeNode node, int depth, int allDepth, JTree tree)
    {
        tree.expandPath(new TreePath(node.getPath()));
        if (++allDepth < depth)
        {
            for (int i = 0, n = node.getChildCount(); i < n; ++i)
            {
                expandToDepth((DefaultMutableTreeNode)node.getChildAt(i), depth, allDepth);
            }
        }
    }

    @Override
    protected boolean exportTo(PrintWriter out, File propertiesDirectory)
    {
    	// Export always reports success once writeTree returns.
    	writeTree(getTree(), out, propertiesDirectory);
    	return true;
    }

    public final Legend getLegend()
    {
        // Returns null when the view has no legend. Otherwise it builds the legend on first use
        // and keeps it until resetLegend.
        if (!useLegend())
        {
            return null;
        }
        if (legend == null)
        {
            legend = new Legend();
            buildLegend(legend);
        }
        return legend;
    }

    protected void buildLegend(Legend legend)
    {
        TreeCellRenderer cellRenderer = getCellRenderer();
        // A renderer that is not a LegendRenderer contributes nothing, leaving the legend empty.
        // The size bar, levels and terms sections are added only when the renderer filled them,
        // while the icons section is always added.
        if (cellRenderer instanceof LegendRenderer)
        {
            LegendRenderer legendRenderer = (LegendRenderer)cellRenderer;
            LegendEntry sizeBar = new LegendEntry(FrontendMessages.getMessage("size.bar.title"));
            legendRenderer.addSizeBar(sizeBar);
            if (!sizeBar.getEntries().isEmpty())
            {
                legend.add(sizeBar);
            }
            LegendEntry levels = new LegendEntry(getLevelsLabel());
            legendRenderer.addLevels(levels);
            if (!levels.getEntries().isEmpty())
            {
                legend.add(levels);
            }
            LegendEntry icons = new LegendEntry(FrontendMessages.getMessage("node.icons.title"));
            legendRenderer.addIcons(icons);
            legend.add(icons);
            LegendEntry terms = new LegendEntry(FrontendMessages.getMessage("terms.title"));
            legendRenderer.addTerms(terms);
            if (!terms.getEntries().isEmpty())
            {
                legend.add(terms);
            }
        }
    }

    protected TreeCellRenderer getCellRenderer()
    {
        return createSelectionRenderer();
    }

    protected String getLevelsLabel()
    {
        return FrontendMessages.getMessage("levels.legend.label");
    }

    public final Set<Object> getSelectedObjects()
    {
        // Always returns a set, empty when there is no tree, no selection or no SelectionRenderer.
        // The HashSet merges equal objects collected from several nodes.
        Set<Object> result = new HashSet<Object>();
        JTree tree = getTree();
        if (tree != null)
        {
            TreePath[] selectionPaths = tree.getSelectionPaths();
            if (selectionPaths != null)
            {
                for (TreePath path : selectionPaths)
                {
                    TreeCellRenderer cellRenderer = tree.getCellRenderer();
                    if (cellRenderer instanceof SelectionRenderer)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        // Each node is passed through the renderer as an unselected, collapsed,
                        // unfocused cell at row 0 before collect is called for it; keep that
                        // order.
                        cellRenderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
                        ((SelectionRenderer)cellRenderer).collect(node, result);
                    }
                }
            }
        }
        return result;
    }

    public void resetLegend()
    {
        // Clearing the cache makes the next getLegend rebuild from the current renderer.
        legend = null;
        updateLegend();
    }

    @Override
    public void updateLegend()
    {
    	LegendTarget legendTarget = getSession().getLegendTarget();
    	// Nothing is pushed while the session has no legend target or the target is inactive.
    	if (legendTarget != null && legendTarget.isActive())
    	{
    		legendTarget.update(getLegend(), getSelectedObjects());
    	}
    }

    protected void activateNode(PathEvent ev)
    {
        // The path is selected first, so the open action runs with this node as the tree
        // selection. The event carries this panel as source, with id 0 and no command.
        getTree().setSelectionPath((TreePath)ev.getPath());
        getOpenAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    public NodeData getNodeData(DefaultMutableTreeNode node)
    {
        return null;
    }
}
