/*
 * Base for panel-based tree renderers that borrow their colors, border and icons from a private
 * DefaultTreeCellRenderer. Each render call configures that renderer, copies its background and
 * border onto this panel, and gives the subclass's label the leaf, open or closed icon. When
 * painting, the default renderer is sized to this panel and paints first, so its selection
 * background appears beneath the panel's own children.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

// A generic base class for tree cell renderers that keeps an instance of
// DefaultTreeCellRenderer around for computing colors and icons.
public abstract class TreeCellRendererPanel extends JPanel implements TreeCellRenderer {
	// We'll modify this instance instead of creating new SizedIcons
	// all the time.
	private SizedIcon iconSize = new SizedIcon(16, 16);

	private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

	public TreeCellRendererPanel() {
		setOpaque(false);
	}

	public void setOpenIcon(Icon value) {
		defaultRenderer.setOpenIcon(value);
	}

	public Icon getOpenIcon() {
		return defaultRenderer.getOpenIcon();
	}

	public void setClosedIcon(Icon value) {
		defaultRenderer.setClosedIcon(value);
	}

	public Icon getClosedIcon() {
		return defaultRenderer.getClosedIcon();
	}

	public void setLeafIcon(Icon value) {
		defaultRenderer.setLeafIcon(value);
	}

	public Icon getLeafIcon() {
		return defaultRenderer.getLeafIcon();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Rendered with empty text so that only its colors, border and selection state are reused.
		JComponent component = (JComponent)
		defaultRenderer.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, hasFocus);

		setBackground(component.getBackground());
		setBorder(component.getBorder());

		JLabel l = getLabel();
		// On a disabled tree the icon goes in the label's disabled-icon slot, chosen as leaf
		// first, then open if expanded, otherwise closed.
		if (!tree.isEnabled()) {
			setEnabled(false);
			if (leaf) {
				l.setDisabledIcon(defaultRenderer.getLeafIcon());
			} else if (expanded) {
				l.setDisabledIcon(defaultRenderer.getOpenIcon());
			} else {
				l.setDisabledIcon(defaultRenderer.getClosedIcon());
			}
		} else {
			setEnabled(true);
			if (leaf) {
				l.setIcon(defaultRenderer.getLeafIcon());
			} else if (expanded) {
				l.setIcon(defaultRenderer.getOpenIcon());
			} else {
				l.setIcon(defaultRenderer.getClosedIcon());
			}
		}

		setComponentOrientation(tree.getComponentOrientation());

		return this;
	}

	protected DefaultTreeCellRenderer getRenderer() {
		return defaultRenderer;
	}

	public JLabel getLabelComponent() {
		return getLabel();
	}

	protected abstract JLabel getLabel();

	public void paint(Graphics g) {
		Rectangle bounds = getBounds();
		defaultRenderer.setBounds(bounds);

		// Give the default renderer a placeholder icon with the size of
		// the label's icon before it paints the cell background.

		Icon icon = getLabel().getIcon();
		// A single SizedIcon matching the label icon's dimensions is resized and reused on each
		// paint, so the default renderer lays out its background as if that icon were present; a
		// null label icon leaves its icon slot empty.
		Icon renderIcon;
		if (icon == null) {
			renderIcon = null;
		} else {
			iconSize.setWidth(icon.getIconWidth());
			iconSize.setHeight(icon.getIconHeight());
			renderIcon = iconSize;
		}

		defaultRenderer.setIcon(renderIcon);
		defaultRenderer.paint(g);

		// Children paint after the default renderer, on top of its background.
		super.paint(g);
	}

	// Repaint requests are ignored.
	public void repaint(long tm, int x, int y, int width, int height) {
	}

	/**
	 * Also empty, like the overload above.
	 */
	public void repaint(Rectangle r) {
	}
}
