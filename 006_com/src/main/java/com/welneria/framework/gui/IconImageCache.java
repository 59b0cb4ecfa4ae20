/*
 * Builds and caches greyed or brightened ImageIcon copies of any Icon by painting it into an ARGB
 * buffer and filtering the pixels. Each of the two static maps is keyed by the source icon. A
 * later call with the same icon returns the stored copy even if that icon now paints differently,
 * and entries are never removed.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconImageCache {
    
    private static Map grayCache = new HashMap();
    private static Map brightCache = new HashMap();
    
    public static ImageIcon grayed(final Icon icon, final Component parent) {
        ImageIcon result = (ImageIcon) grayCache.get(icon);
        if (result == null) {
            BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = img.createGraphics();
            icon.paintIcon(parent, g, 0, 0);
            g.dispose();
            
            final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            final ColorConvertOp op = new ColorConvertOp(cs, null);
            // With a null destination the op allocates and returns a new image, which replaces the
            // painted buffer.
            img = op.filter(img, null);
            
            result = new ImageIcon(img);
            grayCache.put(icon, result);
        }
        return result;
    }
    
    public static ImageIcon brightened(final Icon icon, final Component parent) {
        ImageIcon result = (ImageIcon) brightCache.get(icon);
        if (result == null) {
            BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = img.createGraphics();
            icon.paintIcon(parent, g, 0, 0);
            g.dispose();
            
            // Red, green and blue are scaled by 1.25 and alpha is kept: a channel of 160 becomes
            // 200, and 220 would give 275, clipped to 255.
            final RescaleOp op = new RescaleOp(new float[]{1.25f, 1.25f, 1.25f, 1.0f},
                new float[]{0, 0, 0, 0}, null);
            img = op.filter(img, null);
            
            result = new ImageIcon(img);
            brightCache.put(icon, result);
        }
        return result;
    }
}
