/*
 * A tree renderer that highlights the search text in just one row, the one whose path equals
 * matchPath. The search and the path are set by setSearch. Each render call decides whether its
 * row is that one and finds the range, and paint then overlays it with
 * HighlightLabel.paintHighlight.
 */
package com.app.ui.cells;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HighlightTreeCellRenderer extends DefaultTreeCellRenderer 
{
	private String searchText;
    private StringMatcher.MatchPosition matchRange = new StringMatcher.MatchPosition();
    private TreePath matchPath;
	private boolean highlightEnabled;

	private boolean matched;
    
    public void setSearch(String searchText, TreePath matchPath) 
    {
		this.searchText = searchText;
		this.matchPath = matchPath;
    }
    
	public boolean isHighlightEnabled()
	{
		return highlightEnabled;
	}

	public void setHighlightEnabled(boolean highlightEnabled)
	{
		this.highlightEnabled = highlightEnabled;
	}

    public void clearSearch() 
    {
		this.searchText = null;
		this.matchPath = null;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) 
    {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		TreePath path;
		// Recomputed on each render, so a component reused for other rows never keeps an old
		// match.
		matched = searchText != null
			&& tree != null
			&& (path = tree.getPathForRow(row)) != null
			&& path.equals(matchPath);
		
		if ( matched )
		{
		    String s = getText();
		    int start = getMatchStart((TreeNode)matchPath.getLastPathComponent(), s);
		    StringMatcher.findAt(s, searchText, matchRange, start, highlightEnabled);
		}
	    
		return this;
	}

	/**
	 * Offset into the text where findAt begins looking; it is 0 here and can be overridden per
	 * node.
	 */
	protected int getMatchStart(TreeNode treeNode, String s)
    {
        return 0;
    }

    public void paint(Graphics g)
    {
    	super.paint(g);
		// Both checks are needed because findAt may leave no range found even on the matched row.
		if ( matched && matchRange.isFound() )
			HighlightLabel.paintHighlight(g, this, matchRange);
    }
}
