/*
 * Draws the icon in front of a call tree node, left to right: an optional filter underlay, the
 * main icon, an optional direct-calls overlay, a selected marker for leaf nodes, the node's
 * overlay icon and a percentage bar. paintIcon also runs with null Component and Graphics as a dry
 * pass that paints nothing but records in iconParts which underlay and suffixes apply and sets
 * iconWidth. exportHtml uses that record to name and write a composite image, and highlightNodes
 * reports the same pieces for a legend. Subclasses supply display options, filter type, profile
 * source and the filter match test.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.IconLoader2;
import com.welneria.framework.io.ImageUtils;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;
import com.zendeno.frontend.calltree.nodes.CallTreeNode;
import com.zendeno.view.PercentageBarSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Abstract class that takes care of the percentage bar icon that is
 * displayed next to a node in the call tree.
 */
public abstract class NodeIcon extends DescriptionKeys implements TreeNodeHighlighter {

    private static final IconLoader2 selectedIcon = IconLoader.loadImage("selected_16.png");
    private static final ImageIcon directCallsOverlay = IconLoader.loadImage("direct_calls_overlay_16.png");
    private static final ImageIcon filterUnderlay = IconLoader.loadImage("filter_underlay_16.png");

    /**
     * GROUP_SUFFIX is recorded when the main icon is drawn disabled and SELECTED_SUFFIX when the
     * leaf marker is drawn; buildFileName appends both to exported file names.
     */
    private static final String GROUP_SUFFIX = "g";
    private static final String SELECTED_SUFFIX = "s";
    public static final int ICON_SIZE = 16;
    public static final int OVERLAY_PADDING = 2;
    private static final int TEXT_GAP = 2;

    /**
     * Must be set through setNode before painting: getMainIcon, getOverlayIcon,
     * needsSelectedOverlay and isFilterVisible dereference it without a null check.
     */
    private MethodTreeNode node;
    /**
     * Scratch state rewritten by each paintIcon call; exportHtml reads it right after its own dry
     * pass.
     */
    private List<Object> iconParts = new ArrayList<Object>();
    private int iconWidth;

    public void setNode(MethodTreeNode node) {
        this.node = node;
    }

    protected MethodTreeNode getNode() {
        return node;
    }

    @Override
    public int getIconWidth() {
        // Example: bar shown with getValue -40, an overlay icon present and a leaf node gives 16 +
        // 2 + 40 + 16 + 18 = 92; Math.abs gives negative values the same width as positive ones.
        int width = ICON_SIZE;
        if (isOverlayVisible()) {
            width += OVERLAY_PADDING + Math.abs(getValue());
        }
        if (node != null) {
            if (node.getOverlayIcon() != null) {
                width += ICON_SIZE;
            }
            if (node.isLeafNode()) {
                width += ICON_SIZE + TEXT_GAP;
            }
        }
        return width;
    }

    protected abstract PercentageBarSettings getDisplayOptions();

    protected abstract boolean isDirectCallsEnabled();

    protected abstract AggregationLevel getFilterType();

    protected abstract ProfileSource getInfoProvider(MethodTreeNode node);

    protected abstract boolean isFilterMatch(ClassData ci);

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Cleared at the start so parts from an earlier pass never end up in an export file name.
        iconParts.clear();
        iconWidth = ICON_SIZE;
        int xp = 0;
        Icon icon = getMainIcon();
        // The underlay goes first so the main icon is painted over it.
        paintUnderlay(c, g, x + xp, y);
        if (needsSelectedOverlay()) {
            if (g != null) {
                icon = IconUtil.getDisabledIcon(icon, c);
            }
            // Recorded even on the dry pass, so the export file for a disabled icon gets a
            // different name from the plain one.
            iconParts.add(GROUP_SUFFIX);
        }
        if (g != null) {
            icon.paintIcon(c, g, x + xp, y);
        }
        // showsDirectCalls returns false here, so this overlay appears only for subclasses that
        // override it.
        paintDirectCallsOverlay(c, g, x + xp, y);
        xp += ICON_SIZE;
        if (node != null && node.isLeafNode()) {
            if (g != null) {
                selectedIcon.paintIcon(c, g, x + xp, y);
            }
            int selectedWidth = ICON_SIZE + TEXT_GAP;
            xp += selectedWidth;
            iconWidth += selectedWidth;
            iconParts.add(SELECTED_SUFFIX);
        }
        Icon overlayIcon = getOverlayIcon();
        if (overlayIcon != null) {
            if (g != null) {
                overlayIcon.paintIcon(c, g, x + xp, y);
            }
            xp += ICON_SIZE;
        }
        // The bar starts after every icon plus OVERLAY_PADDING; for a leaf with an overlay icon
        // that is x + 16 + 18 + 16 + 2 = x + 52.
        if (isOverlayVisible()) {
            paintBar(g, x + xp + OVERLAY_PADDING, y);
        }
    }

    protected boolean isOverlayVisible() {
        PercentageBarSettings options = getDisplayOptions();
        return options != null && options.isShowPercentageBar();
    }

    protected Icon getOverlayIcon() {
        return node.getOverlayIcon();
    }

    protected boolean isOverlayIcon(Icon icon) {
        return node.isSpecialIcon(icon);
    }

    protected Icon getMainIcon() {
        return node.getIcon();
    }

    protected boolean needsSelectedOverlay() {
        // All four conditions must hold; MethodTreeNode.isFiltered returns false, so only node
        // classes overriding it can turn this on.
        return isDirectCallsEnabled() && !hasOnlyGroupChildren() && node.isFiltered() && isOverlayIcon(getMainIcon());
    }

    private void paintUnderlay(Component c, Graphics g, int x, int y) {
        if (isFilterVisible()) {
            paintOverlay(filterUnderlay, c, g, x, y);
        }
    }

    private void paintDirectCallsOverlay(Component c, Graphics g, int x, int y) {
        if (showsDirectCalls()) {
            paintOverlay(directCallsOverlay, c, g, x, y);
        }
    }

    /**
     * With a component the overlay paints itself; without one it is drawn straight onto the
     * Graphics (the saveIcon case); with neither it is only recorded for the export name.
     */
    private void paintOverlay(ImageIcon overlay, Component c, Graphics g, int x, int y) {
        if (c == null) {
            if (g != null) {
                g.drawImage(overlay.getImage(), x, y, null);
            } else {
                iconParts.add(overlay);
            }
        } else {
            overlay.paintIcon(c, g, x, y);
        }
    }

    private boolean hasOnlyGroupChildren() {
        // A node with no children also yields true, which makes needsSelectedOverlay false for it.
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (!(node.getChildAt(i) instanceof CallTreeNode)) {
                return false;
            }
        }
        return true;
    }

    protected boolean showsDirectCalls() {
        return false;
    }

    protected boolean isFilterVisible() {
        // A root node or a node without class data never shows the underlay.
        ClassData classInfo = node.getClassInfo();
        if (node.getParent() != null && classInfo != null) {
            NodeKind provenance = classInfo.getProvenance();
            // For a cumulated class, CLASS aggregation looks up the real class by the method's
            // class id and needs it to be a NONE class that matches the filter; PACKAGE
            // aggregation asks the filter settings about the method name; any other level yields
            // false.
            if (provenance == NodeKind.CUMULATION_CLASS) {
                AggregationLevel filterType = getFilterType();
                if (filterType == AggregationLevel.CLASS) {
                    ClassData other = (ClassData) getInfoProvider(node).getClassTable().lookup(node.getMethodInfo().getClassId());
                    if (other == null) {
                        return false;
                    }
                    return other.getProvenance() == NodeKind.NONE && isFilterMatch(other);
                } else if (filterType == AggregationLevel.PACKAGE) {
                    return node.getSettings().getFilterSettings().isIncluded(node.getMethodInfo().getMethodName(), getInfoProvider(node).getSummary());
                }
                return false;
            } else if (provenance == NodeKind.NONE) {
                return isFilterMatch(classInfo);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Special HTML export: images can have multiple overlays from different icon collections.
     */
    @Override
    public void exportHtml(PrintWriter out, File directory) {
        // The main icon must be an IconLoader2, otherwise this cast throws ClassCastException.
        String fileName = ((IconLoader2)getMainIcon()).getFileName();
        // The dry pass fills iconParts and iconWidth; with no parts the plain image is copied,
        // otherwise a composite image is rendered once and reused when its file already exists in
        // the directory.
        paintIcon(null, null, 0, 0);
        if (iconParts.size() == 0) {
            ImageUtils.copyImage(fileName, directory);
        } else {
            fileName = buildFileName(fileName);
            if (!ImageUtils.exists(fileName, directory)) {
                saveIcon(directory, fileName, this, iconWidth);
            }
        }
        ImageUtils.writeImageTag(out, fileName, iconWidth, ICON_SIZE, true, "left");
        // The overlay icon is written as its own image, with no existence check, and aligned to
        // the baseline.
        IconLoader2 overlayIcon = ((IconLoader2)getOverlayIcon());
        if (overlayIcon != null) {
            String overlayIconFileName = overlayIcon.getFileName();
            saveIcon(directory, overlayIconFileName, overlayIcon, overlayIcon.getIconWidth());
            ImageUtils.writeImageTag(out, overlayIconFileName, ICON_SIZE, ICON_SIZE, true, "baseline");
        }
        if (isOverlayVisible()) {
            super.exportHtml(out, directory);
        }
    }

    protected void saveIcon(File directory, String fileName, Icon icon, int iconWidth) {
        // The image has no alpha channel, so it is filled with white first; painting with a null
        // component makes paintOverlay take its drawImage branch.
        BufferedImage iconImage = new BufferedImage(iconWidth, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics g = iconImage.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, iconWidth, ICON_SIZE);
        icon.paintIcon(null, g, 0, 0);
        ImageUtils.writeImage(iconImage, fileName, directory);
    }

    private String buildFileName(String fileName) {
        StringBuilder b = new StringBuilder();
        // The name must contain a dot. Example: main file a.png with parts [GROUP_SUFFIX, an
        // IconLoader2 named u.png] gives a_g_u.png.
        b.append(fileName.substring(0, fileName.lastIndexOf('.')));
        for (Object icon : iconParts) {
            b.append('_');
            if (icon instanceof IconLoader2) {
                String name = ((IconLoader2)icon).getFileName();
                b.append(name.substring(0, name.lastIndexOf('.')));
            } else if (icon instanceof String) {
                b.append((String)icon);
            }
        }
        b.append(".png");
        return b.toString();
    }

    @Override
    public void highlightNodes(DefaultMutableTreeNode treeNode, Set<Object> highlightData_out) {
        boolean selectedOverlay = needsSelectedOverlay();
        boolean underlay = isFilterVisible();
        // When both apply they are reported as two separate combinations, and in that case the
        // direct-calls flag is not passed on.
        if (selectedOverlay && underlay) {
            highlightData_out.add(collectIcons(true, false, false));
            highlightData_out.add(collectIcons(false, true, false));
        } else {
            highlightData_out.add(collectIcons(selectedOverlay, underlay, showsDirectCalls()));
        }
        Icon overlayIcon = getOverlayIcon();
        if (overlayIcon != null) {
            highlightData_out.add(overlayIcon);
        }
        int value = getValue();
        int split = getSplitValue(value);
        // Example: value 30 with split 10 adds both NEGATIVE_ICON and SPLIT_ICON; value 10 with
        // split 10 adds only SPLIT_ICON.
        if (value - split > 0) {
            highlightData_out.add(NEGATIVE_ICON);
        }
        if (split > 0) {
            highlightData_out.add(SPLIT_ICON);
        }
    }

    protected List<Object> collectIcons(boolean selectedOverlay, boolean underlay, boolean filterOverlay) {
        // Lists compare by their elements, so equal combinations from different nodes count once
        // in the highlight set.
        List<Object> result = new ArrayList<Object>();
        result.add(getMainIcon());
        if (selectedOverlay) {
            result.add(GROUP_SUFFIX);
        }
        if (underlay) {
            result.add(filterUnderlay);
        }
        if (filterOverlay) {
            result.add(directCallsOverlay);
        }
        return result;
    }

}
