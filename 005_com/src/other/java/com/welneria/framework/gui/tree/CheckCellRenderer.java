/*
 * Renders a tree node as one panel holding a check box beside a search-aware styled label, and
 * reuses the same components for every row. configure reads icons, font, check state and enabled
 * flags from CheckNode and CheckItem values, then lets the label render the display value.
 * Subclasses extend it through createComponents, initListeners and layoutComponents, which the
 * constructor calls in that order. When the tree's tool tip flag is on, a parent shows as checked
 * if all its leaves are checked, and as indeterminate if only some descendants are.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.StyledLabelProvider;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.welneria.framework.gui.quicksearch.TreeHighlightRenderer;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tree cell renderer that shows a check box beside a styled label.
 */
@SuppressWarnings("serial")
public class CheckCellRenderer extends JPanel implements TreeHighlightRenderer, StyledLabelProvider, TreeCellRenderer
{

	/**
	 * The owning tree. Its enabled flag and tool tip flag steer configure.
	 */
	private ToggleTree tree;
	private JCheckBox checkBox;
	private SearchTreeCellRenderer label;
	private Font normalFont, boldFont;
	/**
	 * Cleared through ToggleTree.setClickEnabled, which hides the check box for every node.
	 */
	private boolean checkVisible = true;
	/**
	 * Re-entry guard: a nested call made during validate only configures the node and skips a
	 * second invalidate and validate.
	 */
	private boolean updating;

	public CheckCellRenderer(ToggleTree tree)
	{
		this.tree = tree;

		// Order matters, because layoutComponents adds the components that createComponents built,
		// including fields defined in subclasses.
		createComponents();
		initListeners();
		layoutComponents();
	}

	@Override
	public StyledLabel getLabel()
	{
		return label;
	}

	protected ToggleTree getTree()
	{
		return tree;
	}

	protected JCheckBox getCheckBox()
	{
		return checkBox;
	}

	protected SearchTreeCellRenderer getLabel2()
	{
		return label;
	}

	public void setCheckVisible(boolean b)
	{
		checkVisible = b;
	}

	@Override
	public void reset()
	{
		label.reset();
	}

	@Override
	public void update(SearchContext context, TreePath path)
	{
		label.update(context, path);
	}

	@Override
	public String[] getSearchTerms()
	{
		// The single search term is the label's text from the most recent render.
		return new String[] { label.getText() };
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
	{
		configure(tree, value, sel, expanded, leaf, row);

		if (!updating)
		{
			updating = true;
			try
			{
				// Layout is redone on each render so the panel fits the new text, icon and check
				// box.
				invalidate();
				validate();
			}
			finally
			{
				updating = false;
			}
		}

		return this;
	}

	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);

		// Children get their bounds as soon as the panel is sized: the check box at its preferred
		// width on the left, the label filling the rest.
		checkBox.setBounds(0, 0, checkBox.getPreferredSize().width, h);
		label.setBounds(checkBox.getWidth(), 0, w - checkBox.getWidth(), h);
	}

	protected void configure(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row)
	{
		Icon openIcon;
		Icon closedIcon;
		Icon leafIcon;

		if (value instanceof CheckNode)
		{
			CheckNode cn = (CheckNode) value;
			
			openIcon = disabledIcon(cn.getOpenIcon());
			closedIcon = disabledIcon(cn.getClosedIcon());
			leafIcon = disabledIcon(cn.getLeafIcon());
			label.setFont(cn.isBold() ? boldFont : normalFont);
			// With tool tips on, a parent whose leaves are all checked shows as checked even if
			// its own item is not. For example, with two checked leaf children, isAllChecked is
			// true and the box is selected.
			boolean checked = cn.isChecked() || (this.tree.isToolTipEnabled() && cn.isAllChecked());
			checkBox.setSelected(checked);
			// The indeterminate state needs the box to be unchecked and some descendant to be
			// checked. The property is reset to null otherwise, because the shared box carries it
			// from row to row.
			boolean state = this.tree.isToolTipEnabled() && !checked && cn.hasCheckedDescendant();
			checkBox.putClientProperty("JButton.selectedState", state ? "indeterminate" : null);
			checkBox.setVisible(checkVisible && cn.hasCheckBox());
		}
		else
		{
			// Values that are not CheckNode get no icons and no check box.
			openIcon = closedIcon = leafIcon = null;
			checkBox.setVisible(false);
		}
		
		Object displayValue;
		
		if (value instanceof CheckItem)
			displayValue = ((CheckItem)value).getDisplayValue();
		else
			displayValue = value;

		label.setOpenIcon(openIcon);
		label.setClosedIcon(closedIcon);
		label.setLeafIcon(leafIcon);
		// The label's focus argument is given the selection flag.
		label.getTreeCellRendererComponent(tree, displayValue, sel, expanded, leaf, row, sel);

		// The box is opaque only when the row is selected, so it takes the selection background.
		checkBox.setOpaque(sel);
		checkBox.setBackground(label.getBackgroundSelectionColor());
		
		if (value instanceof CheckItem)
		{
			CheckItem item = (CheckItem)value;
			// The box is enabled only when the tree is enabled and the item is both checkable and
			// enabled.
			checkBox.setEnabled(this.tree.isEnabled()&&item.isCheckable()&&item.isEnabled());
			if (!item.isEnabled())
				label.setEnabled(false);
		}
	}

	/**
	 * Returns the icon unchanged when it is null or the tree is enabled; otherwise returns a
	 * greyed copy.
	 */
	private Icon disabledIcon(Icon icon)
	{
		return icon==null||tree.isEnabled()?icon:IconUtils.createDisabledIcon(icon, this);
	}

	public boolean isOverLabel(Point p)
	{
		return label.getBounds()
				.contains(p);
	}

	protected void createComponents()
	{
		// StyledText values set the whole styled text. StyleRangeText values render their inner
		// value and then apply their style ranges. Any other value uses the default rendering.
		label = new SearchTreeCellRenderer()
		{

			@Override
			protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus)
			{
				if (value instanceof StyledLabelUtil.StyledText)
				{
					StyledLabelBuilder.setStyledText(this, ((StyledLabelUtil.StyledText) value).getStyledText());
				}
				else if (value instanceof StyledLabelUtil.StyleRangeText)
				{
					StyledLabelUtil.StyleRangeText styleRange = (StyledLabelUtil.StyleRangeText)value;
					super.customizeStyledLabel(tree, styleRange.getValue(), sel, expanded, leaf, row, hasFocus);
					setStyleRanges(styleRange.getStyleRanges());
				}
				else
				{
					super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
				}
			}
		};
		checkBox = new JCheckBox();
		// The right padding of 4 separates the box from the label.
		checkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		checkBox.setOpaque(false);
		checkBox.setFocusable(false);

		setFocusable(false);

		// Both fonts are derived from the check box's font, so normal and bold text share its
		// family and size.
		normalFont = checkBox.getFont()
				.deriveFont(Font.PLAIN);
		boldFont = checkBox.getFont()
				.deriveFont(Font.BOLD);
	}

	protected void initListeners()
	{
	}

	protected void layoutComponents()
	{
		setLayout(new BorderLayout());
		setOpaque(false);
		add(this.checkBox, BorderLayout.BEFORE_LINE_BEGINS);
		add(this.label, BorderLayout.CENTER);
	}

	/**
	 * True when the point is over the label and within 16 pixels of the label's left edge.
	 */
	protected boolean isOverIcon(Point p)
	{
		return isOverLabel(p) && (p.x - label.getX()) < 16;
	}

	/**
	 * Returns null here. Subclasses can supply text for a point given in renderer coordinates.
	 */
	public String getToolTipText(Point p)
	{
		String s = null;
		return (s);
	}
}
