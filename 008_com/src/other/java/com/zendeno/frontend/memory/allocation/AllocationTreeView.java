/*
 * Abstract base for tree views of allocation data, with sizes shown through the SIZE column type
 * and a model that reports SIZE. initListeners applies the default expansion state and wires the
 * tree. This view receives selection changes, and a double click on the already selected row or
 * the Enter key calls the onDoubleClick hook. A snapshot event whose view key equals the profile
 * settings' class name clears the tree root. After a rebuild, the default state is reapplied while
 * the selection listener is detached. Subclasses supply the profile settings and may override the
 * valueChanged, onDoubleClick and isNested hooks.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.view.settings.SizeScaledViewSettings;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.frontend.ui.export.expansion.ExpansionMode;
import com.zendeno.frontend.ui.export.expansion.ExpansionState;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.calltree.TreePanel;
import com.zendeno.frontend.MainWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Common superclass for allocation tree views.
 */
public abstract class AllocationTreeView extends AbstractTreeView
		implements TreeSelectionListener
{
	/**
	 * Creates the view.
	 * @param p the parent view.
	 * @param rowSource the row source.
	 */
	public AllocationTreeView(AbstractView p, TableRowSource<MainWindow> rowSource)
	{
		super(p, rowSource);
	}

	@Override public abstract SizeScaledViewSettings getProfileSettings();

	@Override protected void initListeners()
	{
		super.initListeners();

		// The default expansion state is applied before the tree's listeners are added, so no
		// selection events from this step reach the view.
		setDefaultSorter();

		final JTree tree = getTreePanel().getTreeHolder().getTree();
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					// The double click counts only when the row under the pointer is the one
					// already selected. Clicks on empty space (null path) or on a different row do
					// nothing.
					final TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
					if (treePath != null && treePath.equals(tree.getSelectionPath()))
						onDoubleClick();
				}
			}
		});
		tree.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					onDoubleClick();
					// Consuming Enter stops the tree from doing its own handling of the same key
					// press.
					e.consume();
				}
			}
		});
	}

	@Override protected ColumnType createNodeFormatter()
	{
		return ColumnType.SIZE;
	}

	protected void setDefaultSorter()
	{
		applyRefreshState(new ExpansionState(ExpansionMode.DEFAULT));
	}

	@Override public boolean isValidView(String viewKey)
	{
		return false;
	}

	@Override protected String getMemoryLabel()
	{
		return "Allocated memory";
	}

	@Override protected String getValueColumnTitle()
	{
		return "Allocations";
	}

	public boolean isSortable2()
	{
		return true;
	}

	@Override public synchronized void onSnapshotEvent(final SnapshotEvent event)
	{
		// Without profile settings there is no class name to compare against, and getSelectionKey
		// would fail. So the event is dropped.
		if (getProfileSettings() == null)
			return;
		if (!event.getViewKey().equals(getSelectionKey()))
			return;

		clearTreeRoot();
	}

	@Override public void onTreeRebuilt()
	{
		super.onTreeRebuilt();

		// The listener is removed while the default state is reapplied so that any selection
		// changes from that step do not reach valueChanged. It is then added back.
		getTreePanel().getTreeHolder().getTree().removeTreeSelectionListener(this);
		setDefaultSorter();
		getTreePanel().getTreeHolder().getTree().addTreeSelectionListener(this);
	}

	@Override protected TreePanel createTreePanel()
	{
		return new TreePanel(AllocationTreeView.this)
		{
			@Override protected CallTreeModel createModel()
			{
				return new SizeRowModel(AllocationTreeView.this);
			}

			@Override protected int getSelectionMode()
			{
				// Nested views allow several unrelated rows to be selected at once; other views
				// allow one row.
				return isNested() ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
						: TreeSelectionModel.SINGLE_TREE_SELECTION;
			}
		};
	}

	protected boolean isNested()
	{
		return false;
	}

	@Override public ProfileTreeNode createTreeNode(CallTreeEntry entry, CallTreeModel tableModel)
	{
		return new CallTreeNode(entry, tableModel);
	}

	@Override public TreeCellRenderer createCellRenderer()
	{
		return new AllocationRenderer(this);
	}

	// TreeSelectionListener methods

	@Override public void valueChanged(TreeSelectionEvent event)
	{
		// hook for subclasses
	}

	protected String getSelectionKey()
	{
		return getProfileSettings().getClassName();
	}

	protected void onDoubleClick()
	{
		// hook for subclasses
	}

	protected void addExtraAttributes(ProfileTreeNode treeNode,
			Map<String, String> attributes)
	{
		// inherentCount is exported only for non-filterable views. The cast relies on
		// createTreeNode building CallTreeNode instances.
		if (!isFilterable())
			attributes.put("inherentCount", String.valueOf(((CallTreeNode)treeNode)
					.getInherentCount()));
	}

	/**
	 * Call-tree model whose only change is reporting the SIZE column type.
	 */
	private static class SizeRowModel extends CallTreeModel
	{
		public SizeRowModel(AbstractTreeView treeView)
		{
			super(treeView);
		}

		@Override public ColumnType getColumnType()
		{
			return ColumnType.SIZE;
		}
	}
}
