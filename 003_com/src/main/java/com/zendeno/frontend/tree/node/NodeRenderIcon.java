/*
 * Paints a tree node's label as a row of icons: the base icon, then a selection marker for pinned
 * nodes, then the node's badge overlay, then an optional bar drawn by BarIcon when BarOptions says
 * it is shown. setNode loads the icons from the ProfileTreeNode and tints the base icon from the
 * node flags, so subclasses must be able to answer flag queries by that time. The same flags
 * become letter tokens that name exported PNG files and key the collected icons. writeHtml runs
 * paintIcon with a null Graphics only to measure the painted width. Subclasses supply the bar
 * options, the filtering state, the grouping level, the probe context and the node match test.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.IconContainer;
import com.welneria.framework.gui.NamedIcon;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.TintableIcon;
import com.welneria.framework.gui.UiUtil;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.zendeno.config.display.BarOptions;
import com.zendeno.filter.FilterRuleType;
import com.zendeno.core.calltree.ClassDescriptor2;
import com.zendeno.core.calltree.NodeType;
import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.core.model.session.ProbeResult;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.view.tree.group.PayloadGroupNode;
import com.zendeno.frontend.view.tree.node.export.HtmlExportable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node icon with support for multiple flags
 */
public abstract class NodeRenderIcon extends BarIcon implements IconContainer, HtmlExportable, Cloneable {
    /**
     * Gap between the icon row and the bar, scaled for the display; the spacing and vertical
     * offset below are scaled the same way.
     */
    public static int getIconGap() {
        return UiUtil.scale(2);
    }

    public static int getIconSpacing() {
        return UiUtil.scale(2);
    }

    public static int getIconVerticalOffset() {
        return UiUtil.scale(-1);
    }

    /**
     * Every slot in the row (base, marker, overlay) is measured with the marker's width, not with
     * the width of its own icon.
     */
    public static int getSelectedIconWidth() {
        return selectedIcon.getIconWidth();
    }

    /**
     * Shared marker painted after the base icon of pinned nodes, tinted with the theme's selection
     * color.
     */
    public static final TintableIcon selectedIcon = DialogUtil.getIcon("selected_node.svg").withColor(ThemeColors.SELECTION);

    /**
     * Flag letters used in export file names and icon keys: g disabled style, f compact, d
     * hotspot, e ignored, s pinned.
     */
    private static final String TOKEN_G = "g";
    private static final String TOKEN_F = "f";
    private static final String TOKEN_D = "d";
    private static final String TOKEN_E = "e";
    private static final String TOKEN_S = "s";

    private ProfileTreeNode node;
    private Icon baseIcon;
    private Icon overlayIcon;
    private Icon selectionIcon; // pinned nodes have a selection icon
    /**
     * Row width worked out by the last paintIcon call; writeHtml reads it after a measuring paint.
     */
    private int cachedWidth;

    @Override
    public Iterable<? extends IconContainer.IconSlot> getIconSlots() {
        // Exposes the three icons as slots so each one can be read and replaced; the base slot
        // goes through setBaseIcon and is tinted, while the selection slot writes the field
        // directly.
        return List.of(new IconContainer.DelegatingIconSlot(this::getBaseIcon, this::setBaseIcon),
                new IconContainer.DelegatingIconSlot(this::getOverlayIcon, this::setOverlayIcon),
                new IconContainer.DelegatingIconSlot(() -> selectionIcon, ico -> selectionIcon = ico));
    }

    @Override
    public IconContainer cloneIconContainer() {
        // Object.clone makes a shallow copy, so the clone shares the node and the icon references;
        // the catch only rethrows, since this class implements Cloneable.
        try {
            return (NodeRenderIcon) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run before painting or any flag query, because those read node. The base icon is tinted
     * here from the flags as they stand now, so a later flag change only shows after another
     * setNode.
     */
    public void setNode(ProfileTreeNode node) {
        this.node = node;
        setBaseIcon(node.getIcon());
        setOverlayIcon(node.getBadgeIcon());
        if (node.isPinned()) {
            this.selectionIcon = selectedIcon;
        } else {
            this.selectionIcon = null;
        }
    }

    protected ProfileTreeNode getNode() {
        return node;
    }

    @Override
    public int getIconWidth() {
        // Content width plus, when the bar is shown, the gap and the bar's absolute width. For
        // example, with 16 px slots at unit scale, a badge, no pin and a 40 px bar, the width is
        // 16 + 16 + 2 + 40 = 74.
        int res = getContentWidth();

        // add width of extra icon
        if (hasExtraIcon()) {
            res += getIconGap() + Math.abs(getBarWidth());
        }

        return res;
    }

    public int getContentWidth() {
        // One slot for the base icon, one more for a badge, and for a pinned node one slot plus
        // the spacing for the marker; with no node only the base slot counts.
        int res = getSelectedIconWidth();
        if (node != null) {
            res += (node.getBadgeIcon() != null ? getSelectedIconWidth() : 0);
            res += (node.isPinned() ? getSelectedIconWidth() + getIconSpacing() : 0);
        }
        return res;
    }

    protected abstract BarOptions getBarOptions();

    protected abstract boolean isFiltered();

    protected abstract AggregationLevel getGroupType();

    protected abstract ProbeResult resolveContext(ProfileTreeNode node);

    protected abstract boolean matchesNode(ClassDescriptor2 node);

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The measured width restarts at one slot on every paint, and only the selection step
        // below adds to it.
        cachedWidth = getSelectedIconWidth();
        int xOffset = 0;

        Icon baseIcon = getBaseIcon();
        // In disabled style a tintable base icon is replaced by its disabled variant at paint
        // time; any other icon is painted as it is.
        if (isDisabledStyle() && baseIcon instanceof TintableIcon) {
            baseIcon = ((TintableIcon) baseIcon).getDisabledIcon();
        }
        // With a null Graphics nothing is drawn, but the offsets and cachedWidth still advance,
        // which is what writeHtml relies on.
        if (g != null) {
            baseIcon.paintIcon(c, g, x + xOffset, y + getIconVerticalOffset());
        }
        xOffset += getSelectedIconWidth();

        // The marker is set by setNode only for pinned nodes, or through its icon slot.
        if (selectionIcon != null) {
            if (g != null) {
                selectionIcon.paintIcon(c, g, x + xOffset, y + getIconVerticalOffset());
            }
            xOffset += getSelectedIconWidth() + getIconSpacing();
            cachedWidth += (getSelectedIconWidth() + getIconSpacing());
        }

        Icon overlayIcon = getOverlayIcon();
        if (overlayIcon != null) {
            if (g != null) {
                overlayIcon.paintIcon(c, g, x + xOffset, y + getIconVerticalOffset());
            }
            xOffset += getSelectedIconWidth();
        }

        // paint extra icon
        if (hasExtraIcon()) {
            // The bar starts one gap after the last slot and uses the unshifted y.
            paintBar(g, x + xOffset + getIconGap(), y);
        }
    }

    /**
     * Tokens come in the fixed order g, s, f, d, e. For example, a pinned compact node gives [s,
     * f], which toFileName turns into the suffix _s_f.
     */
    public List<String> getFlagTokens() {
        List<String> tokens = new ArrayList<>();

        if (isDisabledStyle()) {
            tokens.add(TOKEN_G);
        }
        if (node != null && node.isPinned()) {
            tokens.add(TOKEN_S);
        }
        if (isCompact()) {
            tokens.add(TOKEN_F);
        }
        if (isHotspot()) {
            tokens.add(TOKEN_D);
        }
        if (isIgnored()) {
            tokens.add(TOKEN_E);
        }

        return tokens;
    }

    /**
     * The bar shows only when the subclass returns bar options and those options are marked as
     * shown.
     */
    protected boolean hasExtraIcon() {
        BarOptions df = getBarOptions();
        return df != null && df.isShown();
    }

    protected Icon getOverlayIcon() {
        return overlayIcon;
    }

    protected void setOverlayIcon(Icon overlayIcon) {
        this.overlayIcon = overlayIcon;
    }

    /**
     * Returns true for the icons that get the profiled tint
     */
    protected boolean isCategoryIcon(Icon icon) {
        return ProfileTreeNode.isSpecialIcon(icon);
    }

    protected Icon getBaseIcon() {
        return baseIcon;
    }

    protected void setBaseIcon(Icon baseIcon) {
        // Tinting happens when the icon is stored, so getBaseIcon always returns the tinted icon.
        this.baseIcon = tintIcon(baseIcon);
    }

    /**
     * Override icon tint if necessary
     */
    private Icon tintIcon(Icon icon) {
        if (icon instanceof TintableIcon) {
            Color tintColor = pickTint(icon);
            if (tintColor != null) {
                return ((TintableIcon) icon).withColor(tintColor);
            }
        }
        return icon;
    }

    /**
     * Selects the tint color from the node flags, or null for no tint.
     */
    private Color pickTint(Icon icon) {
        // The first matching flag wins, checked in the order compact, hotspot, ignored, disabled
        // style, category icon; a compact hotspot node therefore gets the compact color. A null
        // result keeps the icon's own color.
        if (isCompact()) {
            return FilterRuleType.COMPACT.getColor();
        } else if (isHotspot()) {
            return ThemeColors.HOTSPOT;
        } else if (isIgnored()) {
            return FilterRuleType.IGNORED.getColor();
        } else if (isDisabledStyle()) {
            return ThemeColors.DISABLED;
        } else if (isCategoryIcon(icon)) {
            return FilterRuleType.PROFILED.getColor();
        }

        return null;
    }

    protected boolean isDisabledStyle() {
        // Disabled style needs all four: the view is filtered, the node has a child that is not a
        // PayloadGroupNode, the node is highlighted, and the stored base icon is a category icon.
        // When this is called from setBaseIcon, the stored icon is still the previous one.
        return isFiltered() && !hasOnlyDecoratorChildren() && node.isHighlighted() && isCategoryIcon(getBaseIcon());
    }

    private boolean hasOnlyDecoratorChildren() {
        // Also returns true for a node with no children, so a leaf is never shown in disabled
        // style.
        for (int i = 0, n = node.getChildCount(); i < n; i++) {
            if (!(node.getChildAt(i) instanceof PayloadGroupNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hotspot and ignored default to false; subclasses override them to get their tint and token.
     */
    protected boolean isHotspot() {
        return false;
    }

    protected boolean isIgnored() {
        return false;
    }

    protected boolean isCompact() {
        ClassDescriptor2 nodeInfo = node.getNodeInfo();

        // The root, nodes without class info and virtual nodes are never compact; node must
        // already be set, or these calls throw a NullPointerException.
        if (node.getParent() == null || nodeInfo == null || nodeInfo.isVirtual()) {
            return false;
        }

        NodeType type = nodeInfo.getType();
        // Filtered stacks are always compact, while for a cumulation class node the answer depends
        // on the grouping level.
        if (type == NodeType.FILTERED_STACK) {
            return true;
        } else if (type == NodeType.CUMULATION_CLASS) {
            AggregationLevel groupType = getGroupType();
            if (groupType == AggregationLevel.CLASS) {
                // At class grouping, the method descriptor's class name is looked up in the probe
                // context; the node is compact only if that class is found, has type NONE and is
                // accepted by matchesNode.
                ClassDescriptor2 resolved = resolveContext(node).findClass(node.getMethodDescriptor().getClassName());
                if (resolved == null) {
                    return false;
                }
                return resolved.getType() == NodeType.NONE && matchesNode(resolved);
            } else if (groupType == AggregationLevel.PACKAGE) {
                // At package grouping, the grouped name is held in the method name and tested
                // against the source's filters within the context scope; any other grouping level
                // falls through to false.
                return node.getSource().getFilters().matches(node.getMethodDescriptor().getMethodName(), resolveContext(node).getScope());
            }
        } else if (type == NodeType.NONE) {
            // A plain method node is compact when matchesNode accepts its own class info.
            return matchesNode(nodeInfo);
        }

        return false;
    }

    @Override
    public void writeHtml(PrintWriter pw, File dir) {
        // The base icon must be a FlatSVGIcon. Only the part of its name after the last slash is
        // kept, so "icons/class.svg" becomes class.svg and, for a disabled node, class_g.png.
        String iconName = ((FlatSVGIcon) getBaseIcon()).getName();
        iconName = iconName.substring(iconName.lastIndexOf("/") + 1);
        String imageFileName = toFileName(iconName);
        // Measuring paint with no Graphics, done to fill cachedWidth for the image and the tag
        // below.
        paintIcon(null, null, 0, 0);

        // Each file name is written once per directory, and the flag suffix keeps differently
        // tinted variants apart.
        if (!com.welneria.framework.html.HtmlImages.isWritten(imageFileName, dir)) {
            writeImage(dir, imageFileName, this, cachedWidth);
        }

        com.welneria.framework.html.HtmlImages.writeTag(pw, imageFileName, cachedWidth, getIconHeight(), true, "left");
        
        // The overlay must be a NamedIcon; its image is written under its own file name on every
        // call and tagged at one slot width.
        NamedIcon overlayIcon = (NamedIcon) getOverlayIcon();
        if (overlayIcon != null) {
            String overlayFileName = overlayIcon.getFileName();
            writeImage(dir, overlayFileName, overlayIcon, overlayIcon.getIconWidth());
            com.welneria.framework.html.HtmlImages.writeTag(pw, overlayFileName, getSelectedIconWidth(), getIconHeight(), true, "baseline");
        }
        
        // The bar's HTML comes from BarIcon and is written only when the bar is shown.
        if (hasExtraIcon()) {
            super.writeHtml(pw, dir);
        }
    }

    private String toFileName(String iconName) {
        // export tree label icons with characteristics flags set
        StringBuilder sb = new StringBuilder();
        // Drops the extension; the icon name must contain a dot, otherwise lastIndexOf gives -1
        // and substring throws.
        sb.append(iconName, 0, iconName.lastIndexOf('.'));
        // Each flag token adds an underscore followed by its letter.
        for (Object token : getFlagTokens()) {
            sb.append('_');
            if (token instanceof NamedIcon) {
                String name = ((NamedIcon)token).getFileName();
                sb.append(name, 0, name.lastIndexOf('.'));
            } else if (token instanceof String) {
                sb.append((String)token);
            }
        }
        sb.append(".png");
        return sb.toString();
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> icons) {
        // Adds to the set every icon variant this node needs for export: the tinted base icon, the
        // overlay and the bar parts.
        boolean isDimmed = isDisabledStyle();
        boolean isCompact = isCompact();
        boolean isPattern = isIgnored();
        // When dimmed and compact both apply, two single-flag keys are added instead of one
        // combined key; otherwise a single key carries all four flags.
        if (isDimmed && isCompact) {
            // collect dimmed and compact variants separately
            icons.add(buildIconKey(true, false, false, false));
            icons.add(buildIconKey(false, true, false, false));
        } else {
            icons.add(buildIconKey(isDimmed, isCompact, isHotspot(), isPattern));
        }

        Icon overlayIcon = getOverlayIcon();
        if (overlayIcon != null) {
            icons.add(overlayIcon);
        }

        // The empty bar part is needed if any width is unfilled, and the filled part if any width
        // is filled. A 40 px bar filled to 25 px needs both, while a fully filled bar needs only
        // the filled icon.
        int extraWidth = getBarWidth();

        int filledWidth = getFilledWidth(extraWidth);
        if (extraWidth - filledWidth > 0) {
            icons.add(emptyBarIcon);
        }
        if (filledWidth > 0) {
            icons.add(filledBarIcon);
        }
    }

    /**
     * Key for the base icon with the given flags
     */
    protected List<Object> buildIconKey(boolean isDimmed, boolean isCompact, boolean isHotspot, boolean isPattern) {
        // The key is the base icon followed by flag letters in the order g, f, d, e; unlike
        // getFlagTokens, the key does not include the pinned state.
        List<Object> baseIconKey = new ArrayList<>();
        baseIconKey.add(getBaseIcon());

        if (isDimmed) {
            baseIconKey.add(TOKEN_G);
        }
        if (isCompact) {
            baseIconKey.add(TOKEN_F);
        }
        if (isHotspot) {
            baseIconKey.add(TOKEN_D);
        }
        if (isPattern) {
            baseIconKey.add(TOKEN_E);
        }

        return baseIconKey;
    }
}
