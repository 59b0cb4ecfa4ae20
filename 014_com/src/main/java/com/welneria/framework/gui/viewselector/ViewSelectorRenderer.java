/*
 * Renders each tree row from its node's item. It shows the title as styled text, uses a padding
 * border that differs between group rows and nested rows, and takes text placement from the
 * selector's current orientation. The item's icon is shown, or a cached dimmed copy when the item
 * is disabled, and the background is always reported as transparent.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.IconUtil;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

public class ViewSelectorRenderer extends StyledTreeCellRenderer {

    private static final Border groupBorder = BorderFactory.createEmptyBorder(9, 8, 9, 8);
    private static final Border itemBorder = BorderFactory.createEmptyBorder(7, 6, 7, 6);
    private static final Color transparentColor = new TransparentColor();

    /**
     * Weak keys let entries vanish once an icon is no longer referenced elsewhere; each icon gets
     * one dimmed copy.
     */
    private WeakHashMap<Icon, Icon> disabledIcons = new WeakHashMap<>();
    private ViewSelector selector;

    public ViewSelectorRenderer(ViewSelector selector) {
        this.selector = selector;
        // With both colours null, unselected rows get no fill and no selection border is drawn.
        setBackgroundNonSelectionColor(null);
        setBorderSelectionColor(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        ViewSelector.Orientation orientation = selector.getOrientation();

        setVerticalTextPosition(orientation.getVerticalTextPosition());
        setHorizontalTextPosition(orientation.getHorizontalTextPosition());
        setHorizontalAlignment(orientation.getHorizontalAlignment());

        ViewNode node = (ViewNode) value;
        ViewItem item = node.getItem();
        // The title replaces the node as the value, and focus is always passed as false, so no
        // focus indicator is drawn.
        super.getTreeCellRendererComponent(tree, item.getTitle(), isSelected, isExpanded, isLeaf, row, false);
        if (node.isTopLevel()) {
            setBorder(groupBorder);
            setIconTextGap(selector.getOrientation().getIconTextGap());
        } else {
            setBorder(itemBorder);
            setIconTextGap(5);
        }

        Icon icon = item.getIcon(true);
        if (icon != null) {
            // The dimmed copy is also set as the label's disabled icon, so a disabled label shows
            // it too.
            Icon disabledIcon = disabledIcons.computeIfAbsent(icon, i -> new IconUtil.DisabledIcon(i, tree));
            setDisabledIcon(disabledIcon);
            if (item.isDisabled()) {
                setIcon(disabledIcon);
            } else {
                setIcon(icon);
            }
        } else {
            // Clearing both is needed because one renderer instance paints every row and would
            // otherwise keep the previous row's icon.
            setDisabledIcon(null);
            setIcon(null);
        }

        return this;
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean focused) {
        // Style ranges from the previously painted row are removed before the new text is applied.
        clearStyleRanges();
        String renderText = tree.convertValueToText(value, isSelected, isExpanded, isLeaf, row, focused);
        StyledLabelBuilder.setStyledText(this, renderText);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (selector.getOrientation() == ViewSelector.Orientation.VERTICAL) {
            Insets insets = getInsets();
            NavigationTree tree = selector.getTree();
            // In vertical mode each row spans the tree's preferred width minus this row's insets.
            // For example, a tree 120 wide with a group border of 8 on each side gives 104.
            size.width = tree.getPreferredSize().width - insets.left - insets.right;
        }
        return size;
    }

    @Override
    public Color getBackground() {
        return transparentColor;
    }

    /**
     * Fully transparent color; the renderer always reports it as its background.
     */
    private static class TransparentColor extends Color implements UIResource {
        public TransparentColor() {
            super(255, 255, 255, 0);
        }
    }
}
