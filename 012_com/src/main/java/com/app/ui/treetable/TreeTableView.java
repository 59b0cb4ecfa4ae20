package com.app.ui.treetable;

import com.app.core.PlatformInfo;
import com.gallemex.HoverTree;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree that draws table columns inside each row, using a hidden JTable for the column widths and
 * header.
 */
public abstract class TreeTableView extends HoverTree
{
	private TreeTableRenderer renderer;
	private JTable table;
	private boolean adjusting;
	private TableColumnModel columnModel;
	private boolean sized = false;
	
	public TreeTableView(TreeModel newModel)
	{
		super(newModel);
		
		// Hover is off under the Aqua look and feel; other looks use hover direction 1.
		if ( PlatformInfo.isAquaLookAndFeel() )
        	setHoverEnabled(false);
        else
        	setHoverDirection(1);
		
		// The column model has to exist before initTable and before the listeners are added to it.
		initColumns();
		initTable();
		initListeners2();
	}

	public JTable getTable()
	{
		return table;
	}
	
	public TreeTableRenderer getRenderer()
	{
		return renderer;
	}

	protected abstract TableColumnModel createColumnModel();

	protected TreeCellRenderer createCellRenderer()
	{
		return new DefaultTreeCellRenderer();
	}
	
	protected TreeTableRenderer createRenderer(JTable table, TreeCellRenderer renderer)
	{
		return new TreeTableRenderer(table, renderer);
	}

	protected void initColumns()
	{
		columnModel = createColumnModel();
		// Column -1 is a fixed-width column for the tree indent and icon and is always moved to
		// index 0.
		TableColumn col = new TableColumn(-1);
		int width = 3;
		
		Integer left = (Integer)UIManager.get("Tree.leftChildIndent");
		Integer right = (Integer)UIManager.get("Tree.rightChildIndent");
		Icon icon = UIManager.getIcon("Tree.leafIcon");
		
		// Example with the fallbacks: 3 + 7 + 13 + a 16-pixel icon = 39.
		width += (left == null ? 7 : left.intValue())
			+ (right == null? 13 : right.intValue())
			+ (icon == null? 0 : icon.getIconWidth());

		col.setWidth(width);
		col.setMaxWidth(width);
		col.setMinWidth(width);
		col.setResizable(false);
		// The identifier is the column itself, so it cannot clash with the model-index identifiers
		// set elsewhere.
		col.setIdentifier(col);
		columnModel.addColumn(col);

		//move to front
		columnModel.moveColumn(columnModel.getColumnIndex(col), 0);
	}

	protected void initTable()
	{
		// Column add and remove are wrapped in setAdjusting, so the margin listener does not
		// resize while the table is adjusting, and both are laid out again once afterwards.
		table = new JTable() {
			public void columnAdded(TableColumnModelEvent e)
			{
				setAdjusting(true);
				super.columnAdded(e);
				setAdjusting(false);
			}
			public void columnRemoved(TableColumnModelEvent e)
			{
				setAdjusting(true);
				super.columnRemoved(e);
				setAdjusting(false);
			}
		};
		
		//bring the table into the tree's component hierarchy through a dummy
		//parent component whose parent is the tree itself
		JComponent parent = new JComponent() {
			public boolean isValidateRoot()
			{
				// As a validate root, relayouts stop at this parent instead of spreading up into
				// the tree.
				return true;
			}

			public Container getParent()
			{
				return TreeTableView.this;
			}
		};
		// addNotify makes the table displayable without adding the dummy parent to any container.
		parent.addNotify();
		parent.add(table);
		
		//set the columns
		table.setColumnModel(columnModel);

		//no automatic resizing at all
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		//disable column reordering
		table.getTableHeader().setReorderingAllowed(false);
		
		//setup the tree
		this.setShowsRootHandles(true);
		this.setRootVisible(false);
		
		//create, set and update the renderer
		renderer = createRenderer(table, createCellRenderer());
		// The renderer reads the column model, so it is created after the model is set on the
		// table.
		this.setCellRenderer(renderer);
		
		updateRowHeights();
	}

	protected void initListeners2()
	{
		//when the tree is put into a viewport, put the table header into the
		//enclosing scroll pane as its column header
		this.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e)
			{
				if ( (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
					&& e.getChangedParent() instanceof JViewport )
				{
					//attach header
					attachHeader((JViewport)e.getChangedParent());
				}
			}
		});

		//listen for column model events
		columnModel.addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e)
			{
			}
			public void columnRemoved(TableColumnModelEvent e)
			{
			}
			public void columnMoved(TableColumnModelEvent e)
			{
			}
			public void columnMarginChanged(ChangeEvent e)
			{
				// Changes made while adjusting are skipped; setAdjusting(false) does the same work
				// itself.
				if ( !adjusting )
				{
					table.setSize(
						table.getColumnModel().getTotalColumnWidth(),
						TreeTableView.this.getHeight()
					);
					
					//queue a relayout, since the table has now become bigger/smaller
					TreeTableView.this.revalidate();
					
					//fire nodesChanged so the tree lays out its rows again
					updateRowHeights();
				}
			}
			public void columnSelectionChanged(ListSelectionEvent e)
			{
			}
		});
	}

	public Dimension getPreferredSize()
	{
		// The table is fitted to the parent width only once, the first time the parent has a
		// width. getParent must not be null here.
		if ( !sized && getParent().getWidth() > 0 )
		{
			sized = true;

			//size the table to the parent's width minus a vertical scrollbar
			int width =
				//the parent's width
				getParent().getWidth()

				//the vertical scrollbar's width
				- new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;

			table.setSize(width, getParent().getHeight());
			JTableHeader header = table.getTableHeader();
			Dimension d = header.getPreferredSize();
			d.width = width;
			header.setPreferredSize(d);
			header.setSize(d);
			//begin to resize
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			table.doLayout();
			//return to normal
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}

		Dimension d = super.getPreferredSize();
		// The tree is at least as wide as all the columns, so a horizontal scrollbar appears when
		// they do not fit.
		d.width = Math.max(d.width, table.getColumnModel().getTotalColumnWidth());
		
		JTableHeader header = table.getTableHeader();
		header.setPreferredSize(new Dimension(d.width, header.getPreferredSize().height));
		
		return d;
	}

	private void updateRowHeights()
	{
		// Large models only repaint. Otherwise the root's children fire nodesChanged so the tree
		// measures the row heights again. This needs a DefaultTreeModel with a TreeNode root.
		if ( isLargeModel() )
			repaint();
		else
		{
			DefaultTreeModel model = (DefaultTreeModel)getModel();
			
			//fire nodesChanged for the root's children so the tree lays out its rows again
			TreeNode root = (TreeNode)model.getRoot();
			
			int[] indices = new int[root.getChildCount()];
			for ( int i = 0; i < indices.length; i++ )
				indices[i] = i;
		  	
			model.nodesChanged(root, indices);
		}
	}

	private void attachHeader(JViewport viewport)
	{
		((JScrollPane)viewport.getParent()).setColumnHeaderView(table.getTableHeader());
	}

	private void setAdjusting(boolean flag)
	{
		// When adjusting ends, the new widths are laid out before the flag is cleared.
		if ( !flag )
		{
			//immediately relayout the table, so that its column widths will be in effect
			table.doLayout();
			
			//fire nodesChanged so the tree lays out its rows again
			updateRowHeights();
		}
		
		adjusting = flag;
	}
}
