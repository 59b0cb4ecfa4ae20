/*
 * Swing helpers that adapt components to the active look and feel, identified by its ID string.
 * Several of them act only under the Windows look and feel, making panels and controls with
 * default backgrounds transparent and viewports white. Values that are costly or fixed per JVM
 * (the sampled tab color, the legacy Java check and the reflected Window and List classes) are
 * cached in unsynchronized static fields on first use. Other helpers bind enabled state, build
 * titled panels and set frame icons.
 */
package com.app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class LookAndFeelUtils {

    /**
     * Measured once at class load from prototype components; the radio width adds one pixel.
     */
    public static final int RADIO_WIDTH = new JRadioButton("").getPreferredSize().width + 1;
    public static final int CHECKBOX_WIDTH = new JCheckBox("").getPreferredSize().width;
    public static final int BUTTON_HEIGHT = new JButton(" ").getPreferredSize().height;

    private static Color cachedTabColor = null;
    private static Boolean legacyJavaCache;

    public static void makeTransparentRecursively(JComponent component) {
        if (!isWindows()) {
            return;
        }

        // Only components whose background still comes from the look and feel, rather than one set
        // in code, are made non-opaque, and only the listed types; children are visited
        // regardless.
        if (component.getBackground() instanceof ColorUIResource) {
            if (component instanceof JPanel || component instanceof JRadioButton || component instanceof JCheckBox
                    || component instanceof JSlider || component instanceof JSplitPane
                    || component instanceof JButton) {
                component.setOpaque(false);
            }
        }
        int count = component.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component child = component.getComponent(i);
            if (child instanceof JComponent) {
                makeTransparentRecursively((JComponent) child);
            }
        }
    }

    public static void whitenViewport(JScrollPane scrollPane) {
        if (!LookAndFeelUtils.isWindows()) {
            return;
        }
        scrollPane.getViewport().setBackground(Color.WHITE);
    }

    public static boolean isGtk() {
        return UIManager.getLookAndFeel().getID().equals("GTK");
    }

    public static boolean isWindows() {
        return UIManager.getLookAndFeel().getID().equals("Windows");
    }

    public static boolean isAqua() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    public static boolean isLegacyJava() {
        if (legacyJavaCache == null) {
            String java_version = System.getProperty("java.version");
            // Matches on the version prefix, e.g. 1.5.0_22 counts as legacy and 1.6.0_45 does not.
            legacyJavaCache = java_version.startsWith("1.2") || java_version.startsWith("1.3")
                    || java_version.startsWith("1.4") || java_version.startsWith("1.5");
        }
        return legacyJavaCache;
    }

    public static void makeTabsTransparent(JTabbedPane tabbedPane) {
        int count = tabbedPane.getTabCount();
        for (int i = 0; i < count; i++) {
            makeTransparentRecursively((JComponent) tabbedPane.getComponentAt(i));
        }
    }

    /**
     * Paints a 100 by 100 dummy tabbed pane into an RGB image and samples the pixel at x 50, y 90
     * minus the bottom inset (y 88 for an inset of 2) as the content color; later calls reuse it.
     */
    public static Color getTabBackground() {
        if (cachedTabColor == null) {
            JTabbedPane dummyTabbedPane = new JTabbedPane();
            int s = 100;
            BufferedImage bufferedImage = new BufferedImage(s, s, 1);
            dummyTabbedPane.setSize(s, s);
            dummyTabbedPane.paint(bufferedImage.getGraphics());
            int rgb = bufferedImage.getRGB(s / 2, (int) (0.9 * s) - dummyTabbedPane.getInsets().bottom);
            cachedTabColor = new Color(rgb);
        }
        return cachedTabColor;
    }

    /**
     * Syncs once right away, then on every enabled change of source, and returns component for
     * chaining; the listener stays on source and keeps component referenced.
     */
    public static <T extends JComponent> T bindEnabled(final T component, final JComponent source) {
        source.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    component.setEnabled(source.isEnabled());
                }
            }
        });

        component.setEnabled(source.isEnabled());
        return component;
    }

    public static JPanel createTitledPanel(String title) {
        JPanel panel = new JPanel();
        setTitledBorder(panel, title);
        return panel;
    }

    /**
     * Adds 3 pixels of padding inside the titled border.
     */
    public static void setTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    }

    static Class windowClass;

    static Class listClass;

    public static void setWindowIcons(List icons, JFrame frame) {
        // Older runtimes get only the first image, and nothing at all for an empty list.
        if (isLegacyJava()) {
            if (icons.size() > 0) {
                Image image = (Image) icons.get(0);
                frame.setIconImage(image);
            }
        } else {
            // setIconImages is only available from Java 6 on, so it is called reflectively
            try {
                // Window and List are resolved once and kept in the static fields; any reflection
                // failure is printed, not thrown.
                Class clazz = windowClass;
                if (clazz == null) {
                    clazz = new Window[0].getClass().getComponentType();
                    windowClass = clazz;
                }
                Class<?> elementClass = listClass;
                if (elementClass == null) {
                    elementClass = new List[0].getClass().getComponentType();
                    listClass = elementClass;
                }
                Method method = clazz.getMethod("setIconImages", new Class[] { elementClass });
                method.invoke(frame, new Object[] { icons });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
