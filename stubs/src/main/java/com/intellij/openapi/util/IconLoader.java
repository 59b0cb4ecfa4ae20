// Stand-in for the IDE's icon loader, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {
    public static Icon getIcon(String path) {
        URL url = IconLoader.class.getResource(path);
        return url != null ? new ImageIcon(url) : new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
    }

    public static Icon getTransparentIcon(Icon icon) {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                icon.paintIcon(c, g2, x, y);
                g2.dispose();
            }

            public int getIconWidth() {
                return icon.getIconWidth();
            }

            public int getIconHeight() {
                return icon.getIconHeight();
            }
        };
    }
}
