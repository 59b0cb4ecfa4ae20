// Stand-in for the IDE's icon set, which only the IntelliJ IDEA host supplies (blank placeholder icons).
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AllIcons {
    public static class Actions {
        public static final Icon EditSource = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
