/*
 * Tree cell renderer that highlights matching text only in the row of the current search match.
 * setHighlight stores the query and match path. Each getTreeCellRendererComponent call first
 * decides, through isPaintSelection, whether this row gets the highlight and stores that in
 * paintSelection. setText uses that flag to decide whether to recompute the match, and paint uses
 * it to decide whether to draw it. Subclasses extend rendering through the before, after, filter
 * and customize hooks, because the main method is final.
 */
package com.welneria.framework.gui.search;

import com.welneria.framework.gui.StyledTreeRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SearchHighlightTreeRenderer extends StyledTreeRenderer implements HighlightRenderer {
    private RowSelection query;
    private TextSearch.SearchMatch highlight = new TextSearch.SearchMatch();
    private TreePath matchPath;
    /**
     * Set at the start of each render and read by setText and paint for the same row.
     */
    private boolean paintSelection;

    public SearchHighlightTreeRenderer() {
        setMaxRows(1);
    }

    @Override
    public void setHighlight(RowSelection query, TreePath matchPath) {
        this.query = query;
        this.matchPath = matchPath;
    }

    @Override
    public void resetHighlight() {
        query = null;
        matchPath = null;
    }

    @Override
    public String[] getSearchTexts() {
        // Returns only the text left by the most recent render, so callers render a node before
        // asking for its texts.
        return new String[]{getText()};
    }
    
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, 
    		boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Computed before the superclass render so that any setText call made during that render
        // sees this row's flag.
        paintSelection = isPaintSelection(tree, row, query, matchPath);
        beforeTreeRender(tree, value, sel, expanded, leaf, row, hasFocus);		
        // filterFocus receives and replaces the selected flag, not the focus flag.
        Component comp = super.getTreeCellRendererComponent(tree, value, filterFocus(sel), 
        		expanded, leaf, row, hasFocus);
        afterTreeRender(tree, value, sel, expanded, leaf, row, hasFocus);		
        // Final step hook; by default the component from the superclass is returned unchanged.
        return customizeComponent(comp, tree, value, sel, expanded, leaf, row, hasFocus);		
    }
    
    protected Component customizeComponent(Component comp, JTree tree, Object value, 
    		boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    	return comp;
    }
    
    protected boolean filterFocus(boolean sel) {
    	return sel;
    }
    
	protected void beforeTreeRender(JTree tree, Object value, boolean isSelected, 
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
	}

	protected void afterTreeRender(JTree tree, Object value, boolean isSelected, 
			boolean expanded,	boolean leaf, int row, boolean hasFocus) {
	}
	
    /** 
     * Computes the highlight for the new text when the match is being painted.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        // Without a match path no highlight is computed, and the previous highlight object stays
        // as it was.
        if (paintSelection && matchPath != null) {
			int start;
			final TreeNode lastPathComponent = (TreeNode) matchPath.getLastPathComponent();
			
			// The default start is 0. Subclasses can begin the search later in the text based on
			// the matched node.
			start = getHighlightStart(lastPathComponent, text);
			
			TextSearch.findHighlightFrom(text, query, highlight, start);
		}
    }
    
	protected int getHighlightStart(TreeNode lastPathComponent, String text) {
		return 0;
	}

	@Override
    public void paint(Graphics g) {
        super.paint(g);
        // The paintSelection check keeps a highlight computed for another row from being drawn
        // here.
        if (paintSelection && highlight.isFound())
            HighlightPainter.paintHighlight(g, this, highlight);
    }
}
