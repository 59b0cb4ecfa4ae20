/*
 * Renders each row of a ViewSelector tree as a styled label showing the item's title. Each call
 * reads the owner's orientation and picks a border and icon gap by whether the node is top-level.
 * When the owner supports it and the node is disabled, it shows a greyed icon and the disabled
 * foreground. Disabled versions of non-SVG icons are built once per icon, kept in a weak cache,
 * and cleared on look-and-feel change. Each call also stores the row width, which getPriority
 * reports.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.StyledTreeRenderer;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Renders the cell for a {@link ViewSelector} using the renderer.
 */
public class ViewCellRenderer extends StyledTreeRenderer
{
	private static final Border parentBorder = GuiUtils.createEmptyBorder(9, 8, 9, 8);
	private static final Border leafBorder = GuiUtils.createEmptyBorder(7, 6, 7, 6);
	private static final Color TRANSPARENT = new TransparentColor();
	/**
	 * Weak keys let a cached disabled version go once its source icon is no longer reachable
	 * elsewhere.
	 */
	private WeakHashMap<Icon, Icon> disabledIconCache = new WeakHashMap<Icon, Icon>();
	private ViewSelector owner;
	private int rowWidth;
	
	public ViewCellRenderer(ViewSelector owner)
	{
		this.owner = owner;
		setBackgroundNonSelectionColor(null);
		setBorderSelectionColor(null);
		ComponentConfigurer.onLookAndFeelChange(this, ViewCellRenderer::clearIconCache);
	}
	
	private void clearIconCache()
	{
		disabledIconCache.clear();
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object val, boolean selected, boolean expanded, boolean leaf, int row, boolean focus)
	{
		ViewSelector.Orientation orientation = owner.getOrientation();
		setVerticalTextPosition(orientation.getTopInset());
		setHorizontalTextPosition(orientation.getLeftInset());
		setHorizontalAlignment(orientation.getBottomInset());
		
		ViewNode treeNode = (ViewNode) val;
		ViewItem item = treeNode.getItem();

		// The item's title is passed in place of the node, so the label text, also rebuilt in
		// customizeStyledLabel, is the title.
		super.getTreeCellRendererComponent(tree, item.getTitle(), selected, expanded, leaf, row, false);
		
		if(treeNode.isTopLevel())
		{
			setBorder(parentBorder);
			setIconTextGap(owner.getOrientation().getRightInset());
		}
		else
		{
			setBorder(leafBorder);
			setIconTextGap(5);
		}
		
		boolean disabledStyle = owner.isSupportedStyle() && treeNode.isDisabled();
		
		Icon icon = item.getIcon(true);
		if(icon != null)
		{
			if(icon instanceof FlatSVGIcon)
			{
				FlatSVGIcon svgIcon = (FlatSVGIcon) icon;
				// SVG icons supply their own disabled variant, so they never enter the cache.
				if(disabledStyle)
					setIcon(svgIcon.getDisabledIcon());
				else
				{
					setIcon(icon);
					setDisabledIcon(svgIcon.getDisabledIcon());
				}
			}
			else
			{
				// The disabled version is built only the first time an icon is seen; later rows
				// reuse it.
				Icon disabledVersion = disabledIconCache.computeIfAbsent(icon, i -> new IconUtil.DisabledIcon(i, tree));
				setDisabledIcon(disabledVersion);
				if(disabledStyle)
					setIcon(disabledVersion);
				else
					setIcon(icon);
			}
		}
		else
		{
			// Both icons are cleared because the renderer is reused across rows, and the previous
			// row's icons would otherwise remain.
			setDisabledIcon(null);
			setIcon(null);
		}
		
		setForeground(UIManager.getColor(disabledStyle ? "Label.disabledForeground" : "Label.foreground"));
		
		BasicTreeUI treeUI = (BasicTreeUI) tree.getUI();
		Insets treeInsets = tree.getInsets();
		// Top-level nodes are at level 1, so they get no indent; a level-3 node with child indents
		// 7 and 8 gets (7 + 8) * 2 = 30.
		int treeIndent = (treeUI.getLeftChildIndent() + treeUI.getRightChildIndent()) * (treeNode.getLevel() - 1);
		rowWidth = tree.getWidth() - treeIndent - treeInsets.left - treeInsets.right;
		getPreferredSize().width = rowWidth;
		
		return this;
	}

	@Override
	public boolean isIgnoreColorSettings2()
	{
		return true;
	}
	
	@Override
	public int getPriority()
	{
		// Reports the width stored by the most recent getTreeCellRendererComponent call.
		return rowWidth;
	}

	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		clearStyleRanges();
		StyledLabelBuilder.setStyledText(this, tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		
		// In vertical orientation, limit the width to the selector's width.
		if(owner.getOrientation() == ViewSelector.Orientation.VERTICAL)
		{
			Insets insets = getInsets();
			// For example, an owner preferring 120 pixels with insets of 8 on each side gives 104.
			size.width = owner.getPreferredSize().width - insets.left - insets.right;
		}
		
		return size;
	}
	
	// Always report a fully transparent background.
	@Override
	public Color getBackground()
	{
		return TRANSPARENT;
	}
	
	/**
	 * UIResource marks the colour as a look-and-feel default rather than an explicit setting.
	 */
	private static class TransparentColor extends Color implements UIResource
	{
	    public TransparentColor()
		{
	        super(255, 255, 255, 0);
	    }
	}
}
