/*
 * Renders each TreeNodeInfo row as a styled label laid out by the owning TreeBase's orientation,
 * with wider padding and the orientation's icon gap for group children. Disabled variants of icons
 * are cached per icon in a weakly keyed map that a listener registered with ComponentHelper
 * empties; icon-selectable items display that disabled variant as their normal icon. Rows fill the
 * tree width minus indentation, and the background stays fully transparent.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.TreeCellRendererBase;
import com.welneria.framework.gui.nodes.TreeBase.Orientation;
import com.jidesoft.swing.StyledLabelBuilder;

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
import javax.swing.plaf.basic.BasicTreeUI;

public class ViewSelectorRenderer extends TreeCellRendererBase {
    private static final Border childBorder = BorderFactory.createEmptyBorder(9, 8, 9, 8);
    private static final Border groupBorder = BorderFactory.createEmptyBorder(7, 6, 7, 6);
    /**
     * White with alpha 0; implementing UIResource marks it as a look-and-feel value.
     */
    private static final Color transparent = new TransparentColor();
    private WeakHashMap<Icon, Icon> iconCache = new WeakHashMap<>();
    private TreeBase viewSelector;
    private int availableWidth;

    public ViewSelectorRenderer(TreeBase viewSelector) {
        this.viewSelector = viewSelector;

        setBackgroundNonSelectionColor(null);
        setBorderSelectionColor(null);

        ComponentHelper.registerListener(this, c -> ((ViewSelectorRenderer) c).iconCache.clear());
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Orientation orientation = viewSelector.getOrientation();
        setVerticalTextPosition(orientation.getTextVerticalPosition());
        setHorizontalTextPosition(orientation.getTextHorizontalPosition());
        setHorizontalAlignment(orientation.getTextAlignment());

        TreeNodeInfo nodeInfo = (TreeNodeInfo) value;
        Node2 item = nodeInfo.getItem();
        // The title is passed as the value and hasFocus is forced to false, so a row never shows a
        // focus state.
        super.getTreeCellRendererComponent(tree, item.getTitle(), selected, expanded, leaf, row, false);
        if (nodeInfo.isGroupChild()) {
            setBorder(childBorder);
            setIconTextGap(viewSelector.getOrientation().getIconGap());
        } else {
            setBorder(groupBorder);
            setIconTextGap(5);
        }

        Icon icon = item.getIcon(true);
        if (icon != null) {
            Icon disabledIcon = iconCache.computeIfAbsent(icon, original -> new IconUtils.DisabledIcon(original, tree));

            setDisabledIcon(disabledIcon);
            if (item.isIconSelectable()) {
                setIcon(disabledIcon);
            } else {
                setIcon(icon);
            }
        } else {
            setDisabledIcon(null);
            setIcon(null);
        }

        BasicTreeUI ui = (BasicTreeUI) tree.getUI();
        Insets insets = tree.getInsets();

        // Level-1 rows, directly under the root, get no indent; with child indents of 7 and 11, a
        // level-3 row loses 36 pixels, leaving 164 of a 200-pixel tree with no insets.
        int indent = (ui.getLeftChildIndent() + ui.getRightChildIndent()) * (nodeInfo.getLevel() - 1);
        availableWidth = tree.getWidth() - indent - insets.left - insets.right;
        getPreferredSize().width = availableWidth;

        return this;
    }

    @Override
    public boolean isFillWidth() {
        return true;
    }

    @Override
    public int getAvailableWidth() {
        return availableWidth;
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The renderer is reused for every row, so style ranges from the previous row are cleared
        // before the new text is parsed for markup.
        clearStyleRanges();

        StyledLabelBuilder.setStyledText(this, tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();

        // In VERTICAL the width follows the selector's preferred width minus this label's own
        // insets.
        if (viewSelector.getOrientation() == Orientation.VERTICAL) {
            Insets insets = getInsets();

            preferredSize.width = viewSelector.getPreferredSize().width - insets.left - insets.right;
        }

        return preferredSize;
    }

    private static class TransparentColor extends Color implements UIResource {
        public TransparentColor() {
            super(255, 255, 255, 0);
        }
    }
    /**
     * Ignores any background set on it, keeping every row see-through.
     */
    @Override
    public Color getBackground() {
        return transparent;
    }
}
