/*
 * Styled tree cell renderer that applies the tree's colors through RendererStyler and registers a
 * focus repaint for each rendered cell. When the returned component is an ActionSource,
 * ThemedSvgIcon.applyFocusIconColors may swap its icons for selection-adapted versions. paint
 * fills the selection background before the label is drawn.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.CustomStyledLabelUI.LabelIconEntry;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTree;

public class StyledTreeRenderer extends StyledTreeCellRenderer implements ActionSource, LabelIconEntry {
	@Override
	public Iterable<? extends ActionSource.ActionEntry> getIconEntries() {
		// Icon entries are gathered from this renderer through ActionSource.IconEntries.
		return ActionSource.IconEntries.collect(this);
	}

	public static void applyRendererStyle(Component rendererComponent, JTree tree, final boolean selected) {
		RendererStyler.applyTreeColors(rendererComponent, tree, selected);
		GuiUtils.addRendererFocusRepaint(tree);
	}
	
	public StyledTreeRenderer() {
		ComponentConfigurer.configure(this);
	}
	
	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isIgnoreColorSettings2() {
		return false;
	}

	@Override
	public void updateUI() {
		super.updateUI();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		Component ren = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// Uses the selected field set by the superclass call above, not the parameter.
		applyRendererStyle(ren, tree, this.selected);
		if (ren instanceof ActionSource) {
			ActionSource actionSource = (ActionSource) ren;
			// Icons are recolored only when isIgnoreColorSettings is true, the tree owns permanent
			// focus or is named "ComboBox.list", and GuiUtils reports distinct selection colors.
			ThemedSvgIcon.applyFocusIconColors(isIgnoreColorSettings(), actionSource, tree);
		}
		return ren;
	}
	
	@Override
	public void paint(Graphics g) {
		Color bk = resolveBackground();
		// Only selected cells with a non-null selection color get this fill; unselected cells are
		// left to the superclass painting.
		if (selected && bk != null) {
			g.setColor(bk);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		super.paint(g);
	}

	/**
	 * Selected cells use the selection background; otherwise the non-selection background is used,
	 * falling back to getBackground when that is null.
	 */
	private Color resolveBackground() {
		Color c;
		if (selected) {
			c = getBackgroundSelectionColor();
		} else {
			c = getBackgroundNonSelectionColor();
			if (c == null) {
				c = getBackground();
			}
		}
		return c;
	}
}
