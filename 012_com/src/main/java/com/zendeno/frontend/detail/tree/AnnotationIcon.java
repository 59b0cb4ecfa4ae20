package com.zendeno.frontend.detail.tree;

import com.zendeno.frontend.FrontendUtil;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;
import com.app.ui.HtmlImageIcon;
import com.app.ui.IconEffects;
import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.comm.messages.NodeTypeInfo;
import com.zendeno.core.comm.tree.AggregationSettings;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.settings.PercentageSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon made of the node's 16px type icon, an optional underlay and grey effect, and an optional
 * percentage bar. Calling paintIcon with a null component and null graphics is a dry run: it only
 * records in paintCalls what would be drawn, and writeHtml uses that record to name exported
 * images.
 */
public abstract class AnnotationIcon implements Icon, HtmlWritable {
    //----------------- statics

    protected static final int MARGIN = 50;

    private static final ImageIcon UNDERLAY_ICON = FrontendUtil.loadImage("filter_underlay_16.png");
    private static final String RED_PIXEL_IMAGE = "pixel_red_1.gif";
    private static final String GREEN_PIXEL_IMAGE = "pixel_green_1.gif";
    private static final String LIGHT_RED_PIXEL_IMAGE = "pixel_lightred_1.gif";

    private static final Color RED_COLOR = new Color(0x99, 0x0, 0x0);
    private static final Color GREEN_COLOR = new Color(0x0, 0x99, 0x0);
    private static final Color HIGHLIGHT_COLOR = new Color(0xff, 0x33, 0x00);

    private static final int ICON_SIZE = 16;
    private static final int BAR_HEIGHT = 7;
    private static final int ICON_HEIGHT = 16;
    private static final int BAR_GAP = 2;

    //------------- members

    private ProfileTreeNode owner;
    private List<Object> paintCalls = new ArrayList<Object>();
    private boolean imagesDeleted;

    public void setOwner(ProfileTreeNode owner) {
        this.owner = owner;
    }

    //------------ implements Icon

    public int getIconHeight() {
        return ICON_HEIGHT;
    }

    //------------- protected methods

    protected abstract NodeTypeInfo getNodeType(ProfileTreeNode node);

    protected abstract AggregationSettings getNodeKind();

    protected abstract PercentageSettings getSubject();

    protected abstract boolean isUnderlayEnabled();

    protected abstract boolean isAnnotated(ClassInfo ci);

    protected abstract int getBarValue();

    protected abstract int getGapWidth(int width);

    protected ProfileTreeNode getOwner() {
        return owner;
    }

    public int getIconWidth() {
        PercentageSettings subject = getSubject();
        if (subject == null || subject.isShowPercentageBar() == false) {
            return ICON_SIZE;
        }

        // Example: bar value -30 gives 16 + 2 + 30 = 48 pixels.
        return ICON_SIZE + BAR_GAP + Math.abs(getBarValue());
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        Icon icon = owner.getIcon();
        paintUnderlayIfNeeded(component, g, x, y);

        // Grey only for summary nodes with the underlay enabled whose children are not all
        // annotation nodes. A node with no children counts as all annotations and stays in colour.
        boolean grey = isUnderlayEnabled() && !allChildrenAreAnnotations() && owner.isSummary();
        if (grey) {
            if (owner.isTypeIcon(icon)) {
                if (g != null) {
                    icon = IconEffects.toGray(icon, component);
                }
                // Recorded even when g is null, so the dry run still names the composite image.
                paintCalls.add("g_");
            }
        }
        if (g != null) {
            icon.paintIcon(component, g, x, y);
        }

        PercentageSettings subject = getSubject();
        // getSubject must be non-null here, unlike in getIconWidth, which tolerates null.
        if (subject.isShowPercentageBar()) {
            paintBar(g, x + ICON_SIZE + BAR_GAP, y);
        }
    }

    private boolean paintUnderlayIfNeeded(Component component, Graphics g, int x, int y) {
        boolean dirty = false;
        if (shouldPaintUnderlay()) {
            paintUnderlay(UNDERLAY_ICON, component, g, x, y);
            dirty = true;
        }

        return dirty;
    }

    /**
     * With no component, draw straight to the graphics. If there is no graphics either, only
     * record the underlay.
     */
    private void paintUnderlay(ImageIcon obj, Component component, Graphics g, int x, int y) {
        if (component == null) {
            if (g != null) {
                g.drawImage(obj.getImage(), x, y, null);
            }
            else {
                paintCalls.add(obj);
            }
        }
        else {
            obj.paintIcon(component, g, x, y);
        }
    }

    private boolean allChildrenAreAnnotations() {
        int count = owner.getChildCount();
        for (int i=0; i<count; i++) {
            if (owner.getChildAt(i) instanceof AnnotationNode == false) {
                return false;
            }
        }

        return true;
    }

    private boolean shouldPaintUnderlay() {
        ClassInfo thisEntry = owner.getCallData();
        // Root nodes and nodes without call data never get an underlay.
        if (owner.getParent() == null || thisEntry == null) {
            return false;
        }

        LoadState thisNodeKind = thisEntry.getKind();
        if (thisNodeKind == LoadState.METHOD) {
            AggregationSettings nodeKind = getNodeKind();
            // Grouped by class: the method's class is looked up in the class data. The method gets
            // an underlay only if that entry is a class and is annotated.
            if (nodeKind == AggregationSettings.BY_CLASS) {
                // look up the class of this method in the class data
                NodeTypeInfo nodeType = getNodeType(owner);
                Map<?, ?> map = nodeType.getClassInfos();
                ClassInfo info = (ClassInfo)map.get(owner.getContext().getClassName());
                if (info == null) {
                    return false;
                }

                if (info.getKind() == LoadState.CLASS) {
                    return isAnnotated(info);
                }
            }
            else if (nodeKind == AggregationSettings.BY_METHOD) {
                return owner.getView().getMethodFilter().contains(owner.getContext().getMethodName());
            }
            else {
                return false;
            }
        }
        else if (thisNodeKind == LoadState.CLASS) {
            return isAnnotated(thisEntry);
        }

        return false;
    }

    private void paintBar(Graphics g, int x, int y) {
        if (g == null) {
            return;
        }

        // Centres the 7px bar in the 16px row: (16 - 7) / 2 = 4.
        y += (ICON_HEIGHT - BAR_HEIGHT) / 2;

        int value = getBarValue();
        int gap = getGapWidth(value);

        Color org = g.getColor();
        // Positive values are red; zero and negative values are green. The width is the absolute
        // value, and a highlighted tail of gap width sits at its right end.
        g.setColor(value > 0 ? RED_COLOR : GREEN_COLOR);
        int realVal = Math.abs(value);
        g.fillRect(x, y, realVal, BAR_HEIGHT);

        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(x + realVal - gap, y, gap, BAR_HEIGHT);
        g.setColor(org);
    }

    //------------- implements HtmlWritable

    public void writeHtml(PrintWriter writer, File outputImagePath) {
        HtmlImageIcon img = (HtmlImageIcon)owner.getIcon();
        String name = img.getFileName();
        String outputName;

        // Dry run first. If nothing was recorded, the plain icon file is reused. Otherwise a
        // composite is named from the recorded calls and rendered only if it is not already in the
        // output directory.
        paintCalls.clear();
        paintIcon(null, null, 0, 0);
        if (paintCalls.size() == 0) {
            outputName = name;
            HtmlUtils.saveImageOnWhite(name, outputImagePath);
        }
        else {
            outputName = buildImageName(name);
            if (!HtmlUtils.isImageWritten(outputName, outputImagePath)) {
                // RGB has no alpha, so the image is filled white before the icon is painted.
                BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();

                g.setColor(Color.WHITE);
                g.fillRect(0, 0, ICON_SIZE, ICON_HEIGHT);
                paintIcon(null, g, 0, 0);

                HtmlUtils.writeImage(image, outputName, outputImagePath);
            }

        }

        HtmlUtils.printImageTag(writer, outputName, ICON_SIZE, ICON_HEIGHT, true, "left");
        // The pixel images are copied at most once per icon instance.
        if (imagesDeleted == false) {
            deleteTempImages(outputImagePath);
        }

        PercentageSettings subject = getSubject();
        if (subject.isShowPercentageBar() == true) {
            writeBarHtml(writer);
        }
    }

    /**
     * Example: "method.png" with a recorded "g_" gives "method_g_.png". The base name must contain
     * a '.'.
     */
    private String buildImageName(String baseName) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(baseName.substring(0, baseName.lastIndexOf('.')));
        String text;

        for (Iterator it = paintCalls.iterator(); it.hasNext(); ) {
            Object obj = it.next();

            buffer.append('_');

            if (obj instanceof HtmlImageIcon) {
                text = ((HtmlImageIcon)obj).getFileName();
                buffer.append(text.substring(0, text.lastIndexOf('.')));
            }
            else if (obj instanceof String) {
                text = (String)obj;
                buffer.append(text);
            }
        }

        buffer.append(".png");
        return buffer.toString();
    }

    private void writeBarHtml(PrintWriter writer) {
        int value = getBarValue();
        int gap = getGapWidth(value);

        // Example: value 40 with gap 5 gives 35 red pixels plus 5 light red. Value -40 with gap 5
        // gives realVal -45, so 45 green pixels.
        int realVal = value - gap;

        if (realVal > 0) {
            HtmlUtils.printImage(writer, RED_PIXEL_IMAGE, realVal, BAR_HEIGHT, false);
        }
        else if (realVal < 0) {
            HtmlUtils.printImage(writer, GREEN_PIXEL_IMAGE, -realVal, BAR_HEIGHT, false);
        }
        HtmlUtils.printImage(writer, LIGHT_RED_PIXEL_IMAGE, gap, BAR_HEIGHT, true);
    }

    private void deleteTempImages(File outputImagePath) {
        HtmlUtils.copyResource(RED_PIXEL_IMAGE, outputImagePath);
        HtmlUtils.copyResource(GREEN_PIXEL_IMAGE, outputImagePath);
        HtmlUtils.copyResource(LIGHT_RED_PIXEL_IMAGE, outputImagePath);

        imagesDeleted = true;
    }
}
