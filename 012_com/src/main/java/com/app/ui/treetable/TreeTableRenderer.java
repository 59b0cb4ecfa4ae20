package com.app.ui.treetable;

import com.app.ui.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Panel with one label for each table column except column 0, placed in a row so each label lines
 * up with its column.
 */
public class TreeTableRenderer extends TreeUtils.TreeCellRendererPanel
{
    private JTable table;
	private TreeCellRenderer treeRenderer;
	private Map<Integer, TableCellRenderer> columnRenderers = new HashMap<Integer, TableCellRenderer>();

	public TreeTableRenderer(JTable table, TreeCellRenderer treeRenderer)
	{
	    this.table = table;
	    this.treeRenderer = treeRenderer;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		//create the column labels
		rebuildColumns();
	}

	public void rebuildColumns()
	{
		//clear old columns
		removeAll();
		columnRenderers.clear();

		TableColumnModel columnModel = table.getColumnModel();
		// Starts at 1 because column 0 is the tree column, which the table renders.
		for ( int i = 1; i < columnModel.getColumnCount(); i++ )
		{
			//get and prepare the column
			TableColumn col = columnModel.getColumn(i);
			//set the identifier to the column's modelIndex, so the column can be looked up by it
			col.setIdentifier(col.getModelIndex());
			
			//use column's renderer or else set its default renderer
			TableCellRenderer renderer = col.getCellRenderer();
			if ( renderer == null )
				renderer = new DefaultTableCellRenderer();
			columnRenderers.put(col.getModelIndex(), renderer); //keyed on column model index
			// Every column renderer must be a JLabel, or this cast fails.
			JLabel label = (JLabel)renderer;
			label.setOpaque(false);
			
			//add spacing and add the actual label itself
			if ( i > 1 )
				add(Box.createHorizontalStrut(2));
			add(label);
		}
	}

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		if ( value == null )
			return this;
		
		//get userobject
		Object userValue = getUserValue(value, tree);
		// Only rows whose user object is an Object[] are drawn as columns, and the array needs an
		// entry at every model index. Any other row goes to the tree renderer.
		if ( userValue instanceof Object[] )
		{
			Object[] values = (Object[])userValue;

			//let the base renderer prepare itself for the user value
			super.getTreeCellRendererComponent(tree, userValue, selected, expanded, leaf, row, hasFocus);

			//set the value of every column modelIndex onto its renderer
			for ( Map.Entry<Integer, TableCellRenderer> entry : columnRenderers.entrySet() )
			{
				TableCellRenderer renderer = entry.getValue();
				int modelIndex = entry.getKey();
				
				Object cellValue = getCellValue(tree, value, modelIndex, values[modelIndex]);
				
				//set the modelIndex'th value onto the label
				renderer.getTableCellRendererComponent(table, cellValue, false, false, row, modelIndex);

				JLabel label = (JLabel)renderer;
				//use our own foreground rather than the renderer's
				label.setForeground(getRenderer().getForeground());
            	label.setEnabled(tree.isEnabled());
				
				//resize the modelIndexth label, in order to align with its column
            	label.setPreferredSize(null);
				
				Dimension d = label.getPreferredSize();
				// Example: a column 80 pixels wide gives a 78-pixel label. For model index 0 with
				// an icon, the icon width plus 2 is added.
				d.width = table.getColumn(modelIndex).getWidth() - 2; //exclude 2 pixels

				//make room for the icon
				if ( modelIndex == 0 && label.getIcon() != null )
					d.width += label.getIcon().getIconWidth() + 2;

				label.setPreferredSize(d);
				label.setMinimumSize(d);
				label.setMaximumSize(d);
				label.setSize(d);
			}
			
			// The labels were resized, so the panel is laid out again before it is painted.
			invalidate();
			validate();
			
			return this;
		}

		//let tree's cellRenderer fire the getTreeCellRendererComponent()
		return treeRenderer.getTreeCellRendererComponent(
			tree, value, selected, expanded, leaf, row, hasFocus);
	}
	
	public void setTreeRenderer(TreeCellRenderer treeRenderer)
	{
		this.treeRenderer = treeRenderer;
	}
	
	public Dimension getPreferredSize()
	{
		// Example: 3 labels of 50 pixels give 2*2 + 150 + 3 = 157.
		int width = (columnRenderers.size() - 1) * 2; //spacings
		
		for ( TableCellRenderer renderer : columnRenderers.values() )
		{
			width += ((JLabel)renderer).getPreferredSize().width;
		}
		
		return new Dimension(width + 3, getLabel().getPreferredSize().height);
	}

	protected JTable getTable()
	{
		return table;
	}

	protected Object getUserValue(Object value, JTree tree)
	{
		return ((DefaultMutableTreeNode)value).getUserObject();
	}
	
	protected JLabel getLabel()
	{
		// Returns the renderer for model index 0, or null when no column maps to it, in which case
		// getPreferredSize fails.
		return (JLabel)columnRenderers.get(0);
	}

	protected Object getCellValue(JTree tree, Object value, int modelIndex, Object cellValue)
	{
		return cellValue;
	}
}
