package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Provides common icons used by the system.
 * 
 * <p>This class loads a set of common icons using {@link AdaptiveIcon} 
 * and exposes them as public static constants. It also provides 
 * utility methods for retrieving URLs to image resources.</p>
 */
public class CommonIcons {
    /**
     * Resolves names relative to this class's package, so "add_16.png" becomes the resource
     * "images/add_16.png" next to CommonIcons.
     */
    private static final ImageIconSource.ImageUrlResolver imageResolver = new ImageIconSource.ImageUrlResolver() {
        @Override
        public URL getImageUrl(String base) {
            return CommonIcons.class.getResource("images/" + base);
        }
    };
    /**
     * Keyed by file name. A failed load caches null, so the same missing file is not retried and
     * keeps returning null.
     */
    private static Map<String, Icon> iconCache = new HashMap<>();

    /**
     * One icon per name and size. The same FlatSVGIcon instance is shared by every caller asking
     * for that combination.
     */
    private static Map<SvgIconKey, FlatSVGIcon> svgIconCache = new HashMap<>();

    /**
     * Passes -1 for both dimensions, which is a distinct cache key from any explicit size.
     */
    public static FlatSVGIcon svgIcon(String svgName) {
    	return svgIcon(svgName, -1, -1);
    }
    
    public static FlatSVGIcon svgIcon(String svgName, int size) {
        return svgIcon(svgName, size, size);
    }

    /**
     * The name is appended to "com/welneria/framework/gui/svg/", so it may contain subfolders but must
     * not start with a slash. A null name fails in the key's equals or hash.
     */
    public static FlatSVGIcon svgIcon(String svgName, int width, int height) {
        SvgIconKey key = new SvgIconKey(svgName, width, height);
        return svgIconCache.computeIfAbsent(key, _key
                ->new FlatSVGIcon("com/welneria/framework/gui/svg/" + svgName, width, height));
    }
    
    /**
     * Cache key for SVG icons. Equality covers name, width and height, so the same file at 16x16
     * and 24x24 yields two entries.
     */
    private static class SvgIconKey {
        private String svgName;
        private int width;
        private int height;

        public SvgIconKey(String svgName, int width, int height) {
            this.svgName = svgName;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SvgIconKey key = (SvgIconKey) o;
            return width == key.width && height == key.height && svgName.equals(key.svgName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(svgName, width, height);
        }
    }

    /**
     * A blank 16x16 icon that keeps menu items without an image aligned with their siblings.
     */
    public final static Icon EMPTY_ICON = new SizedIcon(16, 16);

    /**
     * The blank icon editor actions start with until they are given an image of their own.
     */
    public final static Icon DEFAULT_ICON = EMPTY_ICON;

    /**
     * Icon of the tool bar icons menu (blank placeholder: no image ships for it).
     */
    public final static Icon TOOL_BAR_ICONS = new SizedIcon(16, 16);

    /**
     * Tight insets for editors shown inside table cells.
     */
    public final static Insets COMPACT_INSETS = new Insets(0, 1, 0, 1);

    /**
     * A zero minimum size, so split panes and card panels may shrink a component fully.
     */
    public final static Dimension MINIMUM_SIZE = SwingUtils.ZERO_SIZE;

    /**
     * The top left corner, for scrollRectToVisible to scroll back to the start.
     */
    public final static Rectangle SCROLL_ORIGIN = SwingUtils.EMPTY_RECTANGLE;

    /**
     * A headless toolkit has no system clipboard, so clipboard actions and listeners stay off.
     */
    public static boolean isClipboardDisabled() {
        return GraphicsEnvironment.isHeadless();
    }

    public static Color getPopupBackground() {
        return UIManager.getColor("PopupMenu.background");
    }

    public static Color getTextBackground() {
        return UIManager.getColor("TextArea.background");
    }

    /**
     * The common set-up of the framework's trees: no connecting lines, and the renderer's tool tips.
     */
    public static void configureTree(JTree tree) {
        tree.putClientProperty("JTree.lineStyle", "None");
        ToolTipManager.sharedInstance().registerComponent(tree);
    }

    public static Color getPanelBackground() {
        return UIManager.getColor("Panel.background");
    }

    /**
     * Whether the mouse event happened within the bounds of the component, which may be an
     * ancestor of the event's source.
     */
    public static boolean isEventInside(MouseEvent e, Component component) {
        Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), component);
        return component.contains(point);
    }

    public static Color getColor(String key) {
        return UIManager.getColor(key);
    }

    /**
     * Runs the painting code with antialiasing switched on, then restores the hints the graphics
     * had before.
     */
    public static void withRenderingHints(Graphics g, Runnable painting) {
        Graphics2D g2 = (Graphics2D) g;
        RenderingHints old = g2.getRenderingHints();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        try {
            painting.run();
        } finally {
            g2.setRenderingHints(old);
        }
    }

    /**
     * The spinner's value, with text typed into its editor taken over first. Text that does not
     * parse is dropped and the last valid value returned.
     */
    public static Object getSpinnerValue(JSpinner spinner) {
        try {
            spinner.commitEdit();
        } catch (ParseException e) {
            // keeps the last valid value
        }
        return spinner.getValue();
    }

    /**
     * Fills the bounds of a selected or rolled-over row with the tree selection colour of the look
     * and feel; an unfocused selection takes the inactive colour, a rollover a lighter one.
     */
    public static void paintSelection(Graphics g, boolean rollover, Rectangle bounds, boolean focused) {
        Color color = UIManager.getColor(focused || rollover ? "Tree.selectionBackground" : "Tree.selectionInactiveBackground");
        if (color == null) {
            color = UIManager.getColor("Tree.selectionBackground");
        }
        if (color == null) {
            return;
        }
        if (rollover) {
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 80);
        }
        Color old = g.getColor();
        g.setColor(color);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(old);
    }

    /**
     * A common Add icon
     */
    public final static Icon addIcon = loadCommonIcon("add_16.png");

    /**
     * A common Remove icon
     */
    public final static Icon removeIcon = loadCommonIcon("remove_16.png");

    /**
     * A common up icon
     */
    public final static Icon upIcon = loadCommonIcon("up_16.png");

    /**
     * A common down icon
     */
    public final static Icon downIcon = loadCommonIcon("down_16.png");

    /**
     * A common edit icon
     */
    public final static Icon editIcon = loadCommonIcon("edit_16.png");

    /**
     * A common duplicate icon
     */
    public final static Icon duplicateIcon = loadCommonIcon("duplicate_16.png");

    /**
     * A large common edit icon
     */
    public final static Icon editLargeIcon = loadCommonIcon("edit_32.png");

    /**
     * A large common icon for editing a name
     */
    public final static Icon nameEditIcon = loadCommonIcon("name_edit_32.png");

    /**
     * A large key icon
     */
    public final static Icon keyIcon = loadCommonIcon("key_32.png");

    /**
     * Help icon
     */
    public final static Icon helpIcon = loadCommonIcon("help_16.png");

    /**
     * Help icon (disabled)
     */
    public final static Icon helpDisabledIcon = loadCommonIcon("help_disabled_16.png");

    /**
     * Smaller Help icon
     */
    public final static Icon helpSmallIcon = loadCommonIcon("help_14.png");

    /**
     * A common icon use for a Find icon
     */
    public final static Icon searchIcon = loadCommonIcon("search_16.png");

    /**
     * A standard open folder icon
     */
    public final static Icon folderOpenIcon = loadCommonIcon("folder_open_16.png");

    /**
     * A standard closed folder icon
     */
    public final static Icon folderClosedIcon = loadCommonIcon("folder_closed_16.png");

    /**
     * A standard document icon
     */
    public final static Icon documentIcon = loadCommonIcon("document_16.png");

    /**
     * A standard bullet icon
     */
    public final static Icon bulletIcon = loadCommonIcon("bullet_12.png");

    /**
     * A common hamburger icon
     */
    public final static Icon hamburgerIcon = loadCommonIcon("hamburger_24.png");

    /**
     * A checkbox icon
     */
    public final static Icon checkboxIcon = loadCommonIcon("checkbox_16.png");

    /**
     * A commone icon showing three dots (ellipsis)
     */
    public final static Icon ellipsisIcon = loadCommonIcon("ellipsis_9.png");

    /**
     * An icon showing a license seal
     */
    public final static Icon licenseIcon = loadCommonIcon("license_32.png");

    /**
     * A common icon for acting on the selected entries
     */
    public final static Icon selectionIcon = loadCommonIcon("selection_16.png");

    /**
     * Provides a 16x16 icon showing a plus sign (expand)
     */
    public final static Icon expandIcon = loadCommonIcon("expand_16.png");

    /**
     * Provides a 16x16 icon showing a minus sign (collapse)
     */
    public final static Icon collapseIcon = loadCommonIcon("collapse_16.png");

    /**
     * Returns the cached icon for the file if there is one, otherwise loads it through the images
     * folder resolver. On failure it writes a message to stderr and returns null, and callers must
     * allow for a null icon.
     */
    public static Icon loadCommonIcon(String fileName) {
        // Null from get means either never loaded or loaded and failed. A failed entry is reloaded
        // on the next call, because a stored null looks absent.
        Icon icon = iconCache.get(fileName);
        if (icon == null) {
            icon = AdaptiveIcon.createIcon(fileName, imageResolver);
            if (icon == null) {
                System.err.println("Could not load common icon " + fileName);
            }
            iconCache.put(fileName, icon);
        }
        return icon;
    }

    private static final String IMAGES_FOLDER = "images";

    /**
     * Returns a URL to a common image
     */
    public static URL findImageUrl(String fileName) {
        return imageResolver.getImageUrl(fileName);
    }
}
