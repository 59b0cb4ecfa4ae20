/*
 * Adjusts a look and feel after it is chosen. The Alloy look and feel gets a default theme, which
 * wraps a localized font theme on Windows only. A look and feel whose class name contains
 * "windows", in any case, has its radio-button menu item icon replaced with RadioDotIcon through
 * reflection.
 */
package com.welneria.framework.gui;

import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.DefaultAlloyTheme;
import com.install4j.api.Util;
import com.welneria.framework.util.ReflectionUtils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.LookAndFeel;
import javax.swing.plaf.UIResource;

public class LookAndFeelFixer {
	
	public static void fixLookAndFeel(LookAndFeel laf) {
		if(laf instanceof AlloyLookAndFeel) {
			LocalizedFontTheme theme = Util.isWindows() ? new LocalizedFontTheme() : null;
			((AlloyLookAndFeel)laf).setTheme(new DefaultAlloyTheme(theme), false);
		} else if(laf.getClass().getName().toLowerCase().contains("windows")) {
			// replace the radio button menu item icon of the Windows look and feel
			try {
				Class<?> clz = Class.forName("com.sun.java.swing.plaf.windows.WindowsIconFactory");
				Field field = clz.getDeclaredField("radioButtonMenuItemIcon");
				ReflectionUtils.makeAccessible(field);
				// The field is static, so null is the target object; any failure, such as the
				// class or field not existing, is ignored and the stock icon stays.
				field.set(null, new RadioDotIcon());
			} catch(Exception e) {}
		}
	}
    private static class RadioDotIcon implements Serializable, Icon, UIResource {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if(((AbstractButton)c).isSelected()) {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A 6-pixel disc inset by 3 on each side sits centered in the 12 by 12 icon;
                // nothing is painted for unselected items.
                g.fillArc(x+3, y+3, 6, 6, 0, 360);
            }
        }
        public int getIconWidth() { return 12; }
        public int getIconHeight() { return 12; }
    }
}
