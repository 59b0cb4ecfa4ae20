/*
 * Extends the check-box renderer with a help label placed after the node text. The label shows
 * only for HelpNode values whose help text is not blank. It is attached to the PopupTree with a
 * hit test that first re-renders the hovered node, so the check box and text widths match that
 * node, and then checks whether the pointer's x position falls on the help label. Key presses on
 * any part of the renderer are forwarded to the tree, so the tree keeps its keyboard handling.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class HelpCellRenderer extends CheckCellRenderer
{
	private HelpLabel helpLabel;
	/**
	 * Holds the node seen by the previous hit test. When a hit lands on a different node, the
	 * reset flag is put on the help label.
	 */
	private CheckNode lastNode;
	/**
	 * Holds the HelpNode last passed to configure. It keeps that value when a later value is not a
	 * HelpNode.
	 */
	private HelpNode currentItem;

	public HelpCellRenderer(PopupTree tree)
	{
		super(tree);
	}

	protected PopupTree getPopupTree()
	{
		return (PopupTree) super.getTree();
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		PopupTree tree = getPopupTree();

		helpLabel = new HelpLabel(""); //$NON-NLS-1$
		// The hit test receives a point in tree coordinates and returns false for points that are
		// on no row.
		helpLabel.attach(tree, (p) ->
		{
			TreePath path = tree.getPathForLocation(p.x, p.y);

			if (path != null)
			{
				Rectangle b = tree.getPathBounds(path);

				CheckNode n = (CheckNode) path.getLastPathComponent();

				// configure the renderer for the hovered node; leaf unless it has children
				getTreeCellRendererComponent(tree, path.getLastPathComponent(), false, false, n.getChildCount() == 0, 0,
						false);

				// return true if the mouse is within the bounds of the label
				boolean result = isOverHelpLabel(b, p.x);

				if (result && lastNode != null && lastNode != n)
				{
					// mark the help label for reset when moving to another node
					helpLabel.putClientProperty("resetHelpLabel", Boolean.valueOf(true)); //$NON-NLS-1$
				}

				lastNode = n;
				return result;
			}
			
			return false;
		});
	}

	/**
	 * The help label starts after the check box (only while it is visible), plus the text label's
	 * preferred width, plus its icon-text gap, which matches the gap used in the layout. For
	 * example, with a check area of 20, a label width of 80, a gap of 4 and b.x of 10, hits run
	 * from x 114 up to 114 plus the help label's width.
	 */
	private boolean isOverHelpLabel(Rectangle b, int x)
	{
		int dx = 0;

		if (getCheckBox().isVisible())
			dx += ThemeColors.CHECK_WIDTH;

		dx += getLabel2().getPreferredSize().width + getLabel2().getIconTextGap();

		return x >= b.x + dx && x < b.x + dx + helpLabel.getWidth();
	}

	@Override
	public boolean isFocusable()
	{
		return (false);
	}

	@Override
	protected void layoutComponents()
	{
		setOpaque(false);
		// hidemode 3 gives an invisible check box or help label no space. The split places the
		// text label and the help label together in the second cell.
		setLayout(new MigLayout("insets 0, gap 0 0, hidemode 3", "[][grow]", "[]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add(getCheckBox());

		SearchTreeCellRenderer l = getLabel2();
		add(l, "split"); //$NON-NLS-1$
		add(helpLabel, "gapleft " + l.getIconTextGap()); //$NON-NLS-1$

		// Each configure call sets the open and closed icons again, from the node or as null, so
		// these apply only before the first render.
		l.setOpenIcon(CommonIcons.folderOpenIcon);
		l.setClosedIcon(CommonIcons.folderClosedIcon);
	}

	@Override
	protected void initListeners()
	{
		super.initListeners();

		// One handler is shared by the check box, the text label and the panel.
		KeyHandler listener = new KeyHandler();
		getCheckBox().addKeyListener(listener);
		getLabel2().addKeyListener(listener);
		addKeyListener(listener);
	}

	@Override
	protected void configure(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row)
	{
		super.configure(tree, value, sel, expanded, leaf, row);

		if (value instanceof HelpNode)
		{
			currentItem = (HelpNode) value;

			String tip = currentItem.getHelpText();
			// Help that is null, empty or only whitespace hides the label, and hidemode 3 then
			// frees its space.
			boolean b = tip != null && tip.trim()
					.length() > 0;

			helpLabel.setVisible(b);

			if (b)
				helpLabel.setHelpText(tip);
		}
	}

	// shows the help popup at the given screen location with the given size
	public void showHelp(Point p, Dimension d)
	{
		helpLabel.showHelp(p, d);
	}

	@Override
	protected ToggleTree getTree()
	{
		return (getPopupTree());
	}

	private class KeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			// The press is re-dispatched to the tree, so its key handling (space toggle, help key)
			// runs even when a renderer part received the key.
			getPopupTree().dispatchEvent(e);
		}
	}
}
