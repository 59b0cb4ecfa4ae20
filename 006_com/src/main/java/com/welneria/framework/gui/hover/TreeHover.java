package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Expands tree rows that are cut off, showing the full renderer in a popup after a delay.
 */
public class TreeHover implements Hoverable {
	JTree tree;
	boolean enabled = true;
	/**
	 * Defaults to LEVEL_THREE, so overflow on any side triggers expansion.
	 */
	int threshold = LEVEL_THREE;
	Point lastScreenPoint;
	/**
	 * -1 means no row is hovered.
	 */
	int hoverRow = -1;
	Timer hoverTimer;
	Popup popup;
    /**
     * Set only by updatePadding when a renderer exists; showPopup depends on it having been
     * computed first.
     */
    private Dimension popupSize;
	/**
	 * Reused and changed in place on every update, never replaced.
	 */
	Insets padding = new Insets(0, 0, 0, 0); // padding required beyond the visible space for the renderer (all zeros if it fits)
	
	public TreeHover(JTree tree) {
		this.tree = tree;
		
		installListeners();		
	}
	
	private void installListeners() {
		TreeHoverTarget target = new TreeHoverTarget(this);
		popup = new Popup(target);
		// The delay starts at 0 until setDelay is called; the timer fires only once per restart.
		hoverTimer = new Timer(0, new TreeHoverTimerListener(this));
		hoverTimer.setRepeats(false);
		
		tree.addMouseListener(new TreeHoverMouseListener(this));
		tree.addMouseMotionListener(new TreeHoverMotionListener(this));

		tree.addHierarchyListener(new TreeHoverHierarchyListener(this));
		tree.addKeyListener(new TreeHoverKeyListener(this));
		tree.addComponentListener(new TreeHoverComponentListener(this));
		
	}
	
	//
	// Protected
	//
	
	protected JTree getTree(){
		return tree;
	}
	
	/**
	 * Subclasses may use the coordinates to divide a row into several hover targets.
	 */
	protected boolean isNewHoverRow(int row, int evtX, int evtY){
		return row != -1 && row != hoverRow;
	}
	
	protected boolean shouldDismiss(int row, int evtX, int evtY){
		// Also true when the mouse is over no row, so the popup always hides there.
		return hoverRow != row || row == -1;
	}
	
	protected void setHoverRow(int row, int evtX, int evtY){
		this.hoverRow = row;
	}
	
	/**
	 * Hides the popup and forgets the hovered row and mouse position.
	 */
	protected void reset(){
		dismiss();
		
		hoverRow = -1;
		lastScreenPoint = null;
	}
	
	/**
	 * @param enabled Enables/Disables the expansion of cut off cells to the full size of their renderer.
	 */
	@Override
	public void setEnabled2(boolean enabled) {
		this.enabled = enabled;

		if (!this.enabled) {
			// Disabling hides the popup at once but leaves a running timer alone; the timer
			// listener does not check enabled.
			popup.hide();
		}
	}
	
	@Override
	public boolean isEnabled2(){
		return enabled;
	}
	
	
	
	/** 
	 * @return The level of additional padding required to trigger expansion. Defaults to 3.
	 * @see #setThreshold(int)
	 */
	@Override
	public int getThreshold() {
		return threshold;
	}

	/**
	 * <p>Sets the level of additional padding (beyond the visible space) required to trigger expansion. 
	 * <li>A level of 1 requires horizontal overflow, but no vertical overflow.
	 * <li>A level of 2 expands on vertical overflow.
	 * <li>Any other value expands on any padding on any side.
	 * </p>
	 * 
	 * @param threshold The level that triggers expansion.
	 */
	@Override
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	
	/**
	 * <p>
	 * Sets the delay in milliseconds after mousing over the component before
	 * expanding the renderer.
	 * </p>
	 */
	@Override
	public void setDelay(int delay) {
		hoverTimer.setDelay(delay);
	}
	
	/**
	 * Hides the expanded renderer, as necessary.
	 */
	@Override
	public void dismiss() {
		if (popup != null && popup.isShown()) {
            popup.hide();
		}
	}
	
	protected Component getHoverComponent(){
		TreePath path = tree.getPathForRow(hoverRow);
		// The row being edited returns null so the popup never covers the editor.
		if ((path == null) || path.equals(tree.getEditingPath())) {
			return null;
		}
        Object obj = path.getLastPathComponent();
        // Node objects that are not TreeNodes are rendered as leaves.
        boolean isLeaf = (obj instanceof TreeNode ) ? ((TreeNode)obj).isLeaf() : true;
        boolean isSelected = tree.isPathSelected(path);
        boolean isExpanded = tree.isExpanded(path);
        // Focus is drawn only when the tree has focus and the hovered row is the lead selection
        // row.
        boolean hasFocus = (tree.hasFocus() && (hoverRow == tree.getLeadSelectionRow()));
        TreeCellRenderer renderer = tree.getCellRenderer();
        return renderer.getTreeCellRendererComponent(tree,obj,isSelected,isExpanded,isLeaf,hoverRow,hasFocus);
	}
	
	protected boolean isRowSelected(){
		TreePath path = tree.getPathForRow(hoverRow);
		return path != null && tree.isPathSelected(path);
	}
	
	void forwardMouseEvent(MouseEvent me) {
		// Events already on the tree are not forwarded again, which prevents a dispatch loop.
		if (me.getComponent() == tree) {
			return;
		}

		// translate the point to the tree		
		translateEvent(me);

		// ignore entered events
		if (me.getID() == MouseEvent.MOUSE_ENTERED) {
			return;
		}

		// ignore exits that still lie inside the visible area of the tree
		if (me.getID() == MouseEvent.MOUSE_EXITED && tree.getVisibleRect().contains(me.getPoint())) {
			return;
		}

		// a move outside the visible area becomes an exit event	
		if (me.getID() == MouseEvent.MOUSE_MOVED && !tree.getVisibleRect().contains(me.getPoint())) {
			// Synthesizing an exit lets the tree's mouseExited handler reset the hover once the
			// pointer leaves the visible area over the popup.
			me = new MouseEvent(me.getComponent(), MouseEvent.MOUSE_EXITED, me.getWhen(),
								 me.getModifiers(), me.getX(), me.getY(),
								 me.getClickCount(), false); 
		}		

		if (me instanceof MouseWheelEvent) {
		    // Wheel events keep their subtype so the tree can still scroll.
		    tree.dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent)me, tree));
		} else {
		    tree.dispatchEvent(new ForwardedMouseEvent(me, tree));
		}
	}	
		
	private void translateEvent(MouseEvent e) {
		// With no hovered row only the source changes, and the point is left as it is.
		if (hoverRow != -1) {
			Rectangle bounds = getRowBounds();
			e.translatePoint(bounds.x, bounds.y);
		}
		e.setSource(tree);
	}
	
	/**
	 * Re-evaluates the hover for the given point in tree coordinates, showing,
	 * hiding or scheduling the expanded renderer as needed.
	 */
	final void hoverAt(int evtX, int evtY) {
		int row = tree.getRowForLocation(evtX, evtY);
		if (row == -1) {
			dismiss();
			hoverTimer.stop();
			setHoverRow(row,evtX,evtY);
			return;
		}

		setHoverRow(row,evtX,evtY);

		// recompute the padding for the new row
		updatePadding();

		// A shown popup is rebuilt at once for the new row; otherwise the delay timer starts,
		// without restarting one already running.
		if (needsPadding(padding, hoverRow, threshold)) {
			if (popup.isShown()) {
				dismiss();
				showPopup();
			} else if (!hoverTimer.isRunning()) {
				hoverTimer.restart();
			}
		} else {
			if (popup.isShown()) {
				dismiss();
			}
		}		
	}

	/**
	 * Shows the expanded renderer, as necessary.
	 */
	final void showPopup() {
		popup.setPadding(padding.top, padding.left, padding.bottom, padding.right);
		Insets ins = new Insets(0, 0, 0, 0);

		Rectangle bounds = getRowBounds();
		
		// ins is all zeros, so sx equals the row's x.
		int sx = bounds.x - ins.left; 
		int sy = -1;
		if(popupSize.height < bounds.height){
			// A popup shorter than the row is centered vertically; for example, a row height of 20
			// and a popup height of 16 give sy = y + 2.
			sy = bounds.y + ((bounds.height - popupSize.height) / 2) - ins.top;
		} else {
			sy = bounds.y - ins.top;
		}
	    popup.show(sx, sy, popupSize.width,popupSize.height);
	}
	
	/**
	 * Determines if the specified row is cut off in the specified way.
	 * 
	 * @see #setThreshold(int)
	 * @return true if it is determined that the specified padding runs off
	 * the edges of the tree.  
	 */
	protected boolean needsPadding(Insets padding, int row, int maximum) {
	    // Any maximum other than 1 or 2 falls through to the any-side check.
	    if (maximum == 1) {
	        // horizontal padding, no vertical allowed
	        return (padding.left > 0 || padding.right > 0)
	                && padding.top == 0 && padding.bottom == 0;
        } else if (maximum == 2) {
	        // vertical padding
	        return padding.top > 0 || padding.bottom > 0;
	    } else {	     
    	    // any padding
    		return padding.left > 0 || padding.right > 0  
    		      || padding.top > 0 || padding.bottom > 0;
	    }
	}

	
	/**
	 * Computes the popup size and the padding beyond the visible space for the hover row.
	 */
	final void updatePadding() {
		Rectangle visBounds = getVisibleBounds();
		Rectangle rowBounds = getRowBounds();

		// get the renderer, based on the current value and selection.
		Component c = getHoverComponent();
		
		// get the ideal size of the renderer.
		if (c == null) {
			// With no renderer all padding is zero, so needsPadding is false and popupSize keeps
			// its old value.
			padding.left = padding.right = padding.top = padding.bottom = 0;
		} else {
			// Invalidate so the preferred size is recomputed for this row's value, not cached from
			// another row.
			c.invalidate();
			int preferredWidth = c.getPreferredSize().width;
			
			popupSize = new Dimension(preferredWidth, rowBounds.height);
		
			padding.left = Math.max(0, visBounds.x - rowBounds.x); // the cell starts left of the visible area
			// For example, rowBounds.x = 40, visBounds.x = 0, width 150 and visible width 160 give
			// a right padding of 30.
			padding.right = Math.max(0, (rowBounds.x - visBounds.x) + popupSize.width - visBounds.width);
            padding.top = Math.max(0, visBounds.y - rowBounds.y);
		    padding.bottom = Math.max(0, (rowBounds.y - visBounds.y) + popupSize.height - visBounds.height);
		}
	}
	
	protected Rectangle getVisibleBounds(){
		return tree.getVisibleRect();
	}
	
	protected Rectangle getRowBounds(){
		// Can be null if hoverRow has no path, for example when it is -1.
		return tree.getPathBounds(tree.getPathForRow(hoverRow));
	}

	protected JComponent getExtraComponent() {
		return null;
	}
}
