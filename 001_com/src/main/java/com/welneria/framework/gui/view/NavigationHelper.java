/*
 * Renders each ItemTree row from its Item's label and large icon, with wrapped text, a transparent
 * background and text placement taken from the selector's orientation. Group nodes get a larger
 * border and an orientation-defined icon gap, while other nodes get a smaller border and a gap of
 * 5. When the ViewSelector allows selection, hidden nodes use a disabled icon and the disabled
 * label colour. Disabled icons are cached per source icon, and the cache is cleared on a
 * look-and-feel change. Each call recomputes the usable row width from the tree width, its insets
 * and the node's indentation.
 */
package com.welneria.framework.gui.view;

import com.welneria.framework.gui.WrappingTreeCellRenderer;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.ThemeListeners;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTreeUI;

public class NavigationHelper extends WrappingTreeCellRenderer {
	private static final Border largeBorder = BorderFactory.createEmptyBorder(9, 8, 9, 8);
	private static final Border smallBorder = BorderFactory.createEmptyBorder(7, 6, 7, 6);
	
	private static final Color transparentColor = new TransparentWhite();
	private ViewSelector options;

	private int rowWidth;
	private WeakHashMap<Icon, Icon> disabledIconCache = new WeakHashMap<>();

	public NavigationHelper(ViewSelector options) {
		this.options = options;
		setBackgroundNonSelectionColor(null);
		setBorderSelectionColor(null);
		ThemeListeners.addLafChangeListener(this, renderer -> ((NavigationHelper) renderer).disabledIconCache.clear());
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		ViewSelector.Orientation o = options.getOrientation();
		setVerticalTextPosition(o.getTop());
		setHorizontalTextPosition(o.getRight());
		setHorizontalAlignment(o.getBottom());

		ItemNode node = (ItemNode) value;
		Item item = node.getItem();

		// Passes the item's label rather than the node as the value, and false for focus on every
		// row.
		super.getTreeCellRendererComponent(tree, item.getLabel(), sel, expanded, leaf, row, false);
				
		if (node.isInGroup()) {
			setBorder(largeBorder);
			setIconTextGap(options.getOrientation().getLeft());
		} else {
			setBorder(smallBorder);
			setIconTextGap(5);
		}

		// UI state update
		boolean disable = options.isSelectionAllowed() && node.isHidden();
		
		Icon ico = item.getIcon(true);
		if (ico != null) {
			// Built once per source icon and reused across rows until a look-and-feel change
			// clears the cache.
			Icon disIco = disabledIconCache.computeIfAbsent(ico, base -> new IconUtil.DisabledIcon(base, tree));
			setDisabledIcon(disIco);

			if (disable) {
				setIcon(disIco);
			} else {
				setIcon(ico);
			}
		} else {
			setDisabledIcon(null);
			setIcon(null);
		}

		setForeground(UIManager.getColor(disable ? "Label.disabledForeground" : "Label.foreground"));
		int marginLEft;
		// find the indentation of the specific row, we also have to substract the insets of the tree
		BasicTreeUI treeUI = (BasicTreeUI)tree.getUI();
		Insets treeInsets = tree.getInsets();
		// Indentation is the left plus right child indent for each level below 1: indents of 7 and
		// 11 at level 3 give 36, so a 250-wide tree with insets 8+8 leaves 250−36−16=198.
		marginLEft = (treeUI.getLeftChildIndent() + treeUI.getRightChildIndent()) * (node.getLevel() - 1);
		rowWidth = tree.getWidth() - marginLEft - treeInsets.left - treeInsets.right;
		getPreferredSize().width = rowWidth;
		return this;
	}

	@Override
	public boolean isTextWrapped() {
		return true;
	}

	@Override
	public int getRowWidth() {
		return rowWidth;
	}

	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Earlier style ranges are cleared because one renderer instance is reused for every row.
		clearStyleRanges();
		StyledLabelBuilder.setStyledText(this, tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus));
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// In vertical orientation, the width is the selector's preferred width minus this
		// renderer's insets, e.g. 220 minus 8+8 under the large border gives 204.
		if(options.getOrientation() == ViewSelector.Orientation.VERTICAL){
			Insets insets = getInsets();
			size.width = options.getPreferredSize().width 
					- insets.left 
					- insets.right;
		}
		return size;
	}

	@Override
	public Color getBackground() {
		// Returns white with alpha 0 on every call; as a UIResource, it is treated as a
		// look-and-feel default colour.
		return transparentColor;
	}

	private static class TransparentWhite extends Color implements UIResource {
		public TransparentWhite() {
			super(255, 255, 255, 0);
		}
	}
	
}
