/*
 * Installs the Swing look and feel and related UI defaults from LookAndFeelSettings. applyTheme
 * picks the theme, where forceLight wins and AUTO follows the macOS or Windows dark mode. It then
 * calls applyLookAndFeel, which always sets up icon loading first. An IntelliJ class goes through
 * a system base look and feel, LafStubApplication and an optional UI font override before
 * LafManager installs it; any other class is instantiated and passed to UIManager.
 * customizeDefaults then rewrites many UIManager keys, but only when the result is dark. All of
 * this writes global state in UIManager, IconLoader and UISettings, and any failure falls back to
 * the system look and feel.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HiDpiIcon;
import com.welneria.framework.gui.ImageIcons;
import com.welneria.framework.gui.Icons;
import com.install4j.api.Util;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;
import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderBorder;
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.ide.ui.laf.darcula.ui.DarculaEditorPaneUI;
import com.intellij.ide.ui.laf.darcula.ui.DarculaMenuBarUI;
import com.intellij.ide.ui.laf.darcula.ui.DarculaPopupMenuBorder;
import com.intellij.ide.ui.laf.darcula.ui.DarculaTreeUI;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.IconPathPatcher;
import com.intellij.ui.IconManager;
import com.intellij.util.SVGLoader;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.UIUtil;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.basic.BasicListUI;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ThemeSetup {
    /**
     * Applies the chosen theme and font settings to the UIManager.
     *
     * @param lookAndFeelSettings the settings object to read the theme from
     * @param forceLight if true, the light theme is used regardless of the configured theme
     */
    public static void applyTheme(LookAndFeelSettings lookAndFeelSettings, boolean forceLight) {
        try {
            // Example: AUTO with Windows in dark mode and forceLight false resolves to DARCULA.
            final ContentElement type = resolveTheme(lookAndFeelSettings.getTheme(), forceLight);

            // The macOS dark appearance is switched on before the look and feel is installed.
            if (type == ContentElement.DARCULA) {
                GuiUtils.enableMacDarkAppearance();
            }

            String lafClassName = type.getClassName();
            // A theme whose class name is null installs nothing and leaves the current look and
            // feel in place.
            if (lafClassName != null) {
                applyLookAndFeel(lafClassName, lookAndFeelSettings);
            }
            // Only on macOS with a forced light theme, file choosers are switched to Metal's file
            // chooser UI.
            if (Util.isMacOS() && forceLight) {
                UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            }
        } catch (Throwable e) {
            // Fall back to system default
            e.printStackTrace();
            // Throwable is caught above, so an Error also leads here; the fallback reuses the same
            // settings, and a second failure is silently dropped.
            try {
                applyLookAndFeel(UIManager.getSystemLookAndFeelClassName(), lookAndFeelSettings);
            } catch (Exception ex) {
                // yeah we gave it a shot
            }
        }
        // Force init of label font
        new JLabel("Dummy").getPreferredSize();
    }

    /**
     * forceLight is checked first, so it overrides even an explicit DARCULA setting; an AUTO value
     * without macOS or Windows dark mode gives LIGHT.
     */
    private static ContentElement resolveTheme(ContentElement rawType, boolean forceLight) {
        if (forceLight) {
            return ContentElement.LIGHT;
        }
        if (rawType == ContentElement.AUTO) {
            return GuiUtils.isMacDarkMode() || GuiUtils.isWindowsDarkMode() ? ContentElement.DARCULA : ContentElement.LIGHT;
        } else {
            return rawType;
        }
    }

    private static void applyLookAndFeel(String lafClassName, LookAndFeelSettings lookAndFeelSettings) throws Exception {
        initIconLoading();
        // The install path is chosen by a plain substring test on the class name;
        // customizeDefaults below runs after either path.
        if (lafClassName.contains("intellij")) {
            configureBaseLookAndFeel(lafClassName, lookAndFeelSettings);

            LafManager.getInstance().setCurrentLookAndFeel(new UIManager.LookAndFeelInfo("IntelliJ Laf", lafClassName));
        } else {
            // Class.newInstance needs a public no-argument constructor; reflection errors
            // propagate to applyTheme's catch and trigger the fallback.
            LookAndFeel laf = (LookAndFeel) Class.forName(lafClassName).newInstance();
            setupMetalTheme(laf);
            UIManager.setLookAndFeel(laf);
        }

        customizeDefaults();
    }

    public static void initIconLoading() {
        // The home directory path is published as a system property before any icon is loaded.
        System.setProperty("idea.home.path", ApplicationContext.getInstance().getHomeDirectory().getPath());

        // Icons below /vcs/ and /runConfigurations are replaced by a general icon
        IconLoader.installPathPatcher(new IconPathPatcher() {
            @Override
            public String patchPath(String path, ClassLoader classLoader) {
                // Example: "/vcs/push.svg" becomes "/general/balloonError.svg"; for other paths
                // null is returned, which the patcher interface treats as no replacement.
                if (path.startsWith("/vcs/") || path.startsWith("/runConfigurations")) {
                    return "/general/balloonError.svg";
                } else {
                    return null;
                }
            }
        });
        // Both activations happen after the patcher is installed.
        IconLoader.activate();
        IconManager.activate();
    }

    private static void configureBaseLookAndFeel(String lafClassName, LookAndFeelSettings lookAndFeelSettings) throws Exception {
        try {
            // The base look and feel can fail without stopping setup; the error is only printed.
            UIManager.setLookAndFeel(StartupUiUtil.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called before UISettings is read below.
        LafStubApplication.setUp();

        // Font face and size go to UISettings only when the override is enabled; class names
        // containing "win" also set an extra system property.
        if (lookAndFeelSettings.isOverrideUiFont()) {
            UISettings uiSettings = UISettings.getInstance();
            uiSettings.setOverrideLafFonts(true);
            uiSettings.setFontFace(lookAndFeelSettings.getUiFontFace());
            uiSettings.setFontSize(lookAndFeelSettings.getUiFontSize());

            if (lafClassName.contains("win")) {
                System.setProperty("ejt.forceSwingAlert", "true");
            }
        }
    }

    public static void setupMetalTheme(LookAndFeel laf) {
        // The class is compared exactly, so subclasses of MetalLookAndFeel keep their current
        // theme.
        if (laf.getClass() == MetalLookAndFeel.class) {
            MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        }
    }

    private static void customizeDefaults() {
        // Every change in this method happens only under a dark look and feel.
        if (GuiUtils.isDarkLookAndFeel()) {
            LafManager.getInstance().updateUI();

            if (EditorUiUtils.isIntelliJLookAndFeel()) {
                UIManager.put("JButton.intellij.selectionBackground", new Color(220, 220, 220));
            }

            UIManager.put("MenuBarUI", Util.isMacOS() ? "com.apple.laf.AquaMenuBarUI" : DarculaMenuBarUI.class.getName());

            // Disabled icons are created once per icon and cached
            boolean forceExtraSaturation = GuiUtils.isDarkLookAndFeel();
            HashMap<Icon, Icon> disabledIcons = new HashMap<>();
            // The cast needs the installed look and feel to be a DarculaLaf; otherwise a
            // ClassCastException reaches applyTheme's catch.
            DarculaLaf darculaLaf = (DarculaLaf) UIManager.getLookAndFeel();
            // The lambda captures disabledIcons, so the cache lives as long as the provider. The
            // component passed with the first request for an icon is the one used to build its
            // cached variant; later requests reuse it.
            darculaLaf.setDisabledIconProvider((icon, component) -> {
                if ((forceExtraSaturation && icon != null || icon instanceof HiDpiIcon) && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                    return disabledIcons.computeIfAbsent(icon, baseIcon -> ImageIcons.createIconVariant(baseIcon, component, true));
                } else if (icon instanceof BlankIcon) {
                    return icon;
                } else {
                    return null;
                }
            });

            if (forceExtraSaturation) {
                Color disabledThinFg = GuiUtils.getRequiredColor("MenuItem.disabledForeground");
                UIManager.put("TextField.inactiveForeground", disabledThinFg);
                UIManager.put("TextArea.inactiveForeground", disabledThinFg);
            }

            // Separator.foreground is set here and read again below for the tab content area, so
            // this line must stay before that one.
            UIManager.put("Separator.foreground", GuiUtils.getRequiredColor("Separator.separatorColor"));

            UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(DarculaUIUtil.getOutlineColor(true, true)));

            UIManager.put("Tree.rowHeight", 18);
            UIManager.put("Tree.leafIcon", Icons.TREE_LEAF);
            UIManager.put("Tree.openIcon", Icons.TREE_OPEN);
            UIManager.put("Tree.closedIcon", Icons.TREE_CLOSED);

            UIManager.put("Tree.ancestorInputMap", new KeyedInputMap("Tree.ancestorInputMap",
                    new Object[]{"ESCAPE", "cancel"}));

            // These values are read at this moment; the menu selection background set further down
            // is copied again by installRadioMenuItemUI, so radio items end with the list
            // selection color.
            UIManager.put("RadioButtonMenuItem.background", UIManager.get("MenuItem.background"));
            UIManager.put("RadioButtonMenuItem.foreground", UIManager.get("MenuItem.foreground"));
            UIManager.put("RadioButtonMenuItem.font", UIManager.get("MenuItem.font"));
            UIManager.put("RadioButtonMenuItem.selectionBackground", UIManager.get("MenuItem.selectionBackground"));
            UIManager.put("RadioButtonMenuItem.selectionForeground", UIManager.get("MenuItem.selectionForeground"));

            UIManager.put("Table.rowHeight", 17);
            UIManager.put("TextPaneUI", DarculaEditorPaneUI.class.getName());
            UIManager.put("TextPane.inactiveBackground", UIManager.get("EditorPane.inactiveBackground"));
            UIManager.put("TextPane.inactiveForeground", UIManager.get("EditorPane.inactiveForeground"));
            UIManager.put("TextPane.background", UIManager.get("TextArea.background"));

            UIManager.put("TabbedPane.contentAreaColor", UIManager.get("Separator.foreground"));
            // Tabs get 2 px top and bottom insets and 9 px left and right.
            UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(2, 9, 2, 9));
            UIManager.put("TabbedPane.opaque", Boolean.FALSE);

            UIManager.put("ToolBarButton.intellij.focusedBorderColor", GuiUtils.colorWithPanelAlpha(0xa0));
            UIManager.put("ToolBarButton.intellij.pressedBorderColor", GuiUtils.colorWithPanelAlpha(0xc8));

            UIManager.put("MenuItemUI", BasicMenuItemUI.class.getName());
            Color listSelectionBg = UIUtil.getListSelectionBackground(true);
            // This must come before the copy calls below, which read MenuItem.selectionBackground
            // and copy it to the other menu item types.
            UIManager.put("MenuItem.selectionBackground", listSelectionBg);
            UIManager.put("Menu.selectionBackground", listSelectionBg);
            // With "MenuItemUI", keys such as "MenuItemUI.border" are filled from
            // "MenuItem.border".
            copyMenuItemColors("MenuItemUI");
            installRadioMenuItemUI("RadioButtonMenuItem");
            installRadioMenuItemUI("CheckBoxMenuItem");
            UIManager.put("Tree.intellij.disableWideSelection", true);
            // Header cells get a 1 px inset on every side instead of the Darcula default.
            UIManager.put("TableHeader.cellBorder", new DarculaTableHeaderBorder() {
                @Override
                public Insets getBorderInsets(Component c) {
                    return JBUI.insets(1).asUIResource();
                }
            });
            // One LineBorder instance is shared by four keys.
            Border scrollBorder = new LineBorder(DarculaUIUtil.getOutlineColor(true, false));
            UIManager.put("ScrollPane.border", scrollBorder);
            UIManager.put("Table.scrollPaneBorder", scrollBorder);
            UIManager.put("JideScrollPane.border", scrollBorder);
            UIManager.put("TitledBorder.border", scrollBorder);


            // The renderer instance is thrown away; only the assignment in its initializer has an
            // effect.
            new ContextSensitiveCellRenderer() {{
                // Replaces the shared no-focus border of the table cell renderers
                noFocusBorder = new EmptyBorder(1, 4, 1, 1);
            }};

            // The check icon entries are removed from the look and feel defaults for radio items,
            // plain items and menus.
            UIManager.getLookAndFeelDefaults().remove("RadioButtonMenuItem.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("RadioButtonMenuItem.checkIconFactory");
            UIManager.getLookAndFeelDefaults().remove("MenuItem.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("MenuItem.checkIconFactory");
            UIManager.getLookAndFeelDefaults().remove("Menu.checkIcon");
            UIManager.getLookAndFeelDefaults().remove("Menu.checkIconFactory");

            UIManager.put("PopupMenu.border", createPopupBorder(forceExtraSaturation));

            for (String prefix : Arrays.asList("MenuItem", "Menu", "CheckBoxMenuItem", "RadioButtonMenuItem")) {
                // All four menu item types get the same minimum text offset of 28.
                int bigOffset = 28;
                UIManager.put(prefix + ".minimumTextOffset", bigOffset);
            }

            // Removes the Enter binding from trees
            InputMap treeBindings = (InputMap) UIManager.get("Tree.focusInputMap");
            // Tree.focusInputMap may be absent, so the removal is skipped when it is null.
            if (treeBindings != null) {
                treeBindings.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            }

            UIManager.put("ListUI", Util.isMacOS() ? "com.apple.laf.AquaListUI" : BasicListUI.class.getName());

            UIManager.put("TreeUI", DarculaTreeUI.class.getName());

            UIManager.put("CellStyleTableHeaderUI", IntelliJCellStyleTableHeaderUI.class.getName());
            UIManager.put("SortableTableHeaderUI", IntelliJSortableTableHeaderUI.class.getName());

            UIManager.put("ExComboBoxUI", DarculaExComboBoxUI.class.getName());

            if (Util.isMacOS()) {
                UIManager.put("ComboBox.selectionBackground", GuiUtils.getRequiredColor("List.selectionBackground"));

                // Installs the JIDE Aqua defaults by reflection
                try {
                    UIDefaults defaults = UIManager.getLookAndFeelDefaults();

                    // The class is loaded through JIDE's UI manager class loader, and component
                    // defaults are installed before class defaults. A failure is only printed, and
                    // the rest of the setup goes on.
                    Class aquaJideUtilClazz = LookAndFeelFactory.getUIManagerClassLoader().loadClass("com.jidesoft.plaf.aqua.AquaJideUtils");
                    Method meth = aquaJideUtilClazz.getMethod("initComponentDefaults", UIDefaults.class);
                    meth.invoke(null, defaults);
                    meth = aquaJideUtilClazz.getMethod("initClassDefaults", UIDefaults.class);
                    meth.invoke(null, defaults);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            if (Util.isLinux() && !forceExtraSaturation) {
                UIManager.put("Slider.foreground", Color.decode("#6e6e6e"));
            }

            // Loads a small SVG up front
            try {
                // A 10 by 10 SVG with a single filled rectangle is parsed at scale 1 and the
                // result is discarded; an IOException is only printed.
                SVGLoader.load(new ByteArrayInputStream(("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">" +
                        "<g><rect width=\"10\" height=\"10\" x=\"0\" y=\"0\" fill=\"#000\"/></g>" +
                        "</svg>").getBytes(StandardCharsets.UTF_8)), 1.0F);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: "CheckBoxMenuItem" maps "CheckBoxMenuItemUI" to IntelliJRadioButtonMenuItemUI, then
     * copies the nine MenuItem values under the "CheckBoxMenuItem." prefix.
     */
    private static void installRadioMenuItemUI(String baseClass) {
        UIManager.put(baseClass + "UI", IntelliJRadioButtonMenuItemUI.class.getName());
        copyMenuItemColors(baseClass);
    }

    private static void copyMenuItemColors(String baseClass) {
        for (String colorName : Arrays.asList("border", "acceleratorForeground", "acceleratorSelectionForeground", "disabledForeground",
                "selectionForeground", "selectionBackground",
                "acceleratorDelimiter",
                "background", "foreground")) {
            copyMenuItemColor(baseClass, colorName);
        }
    }

    private static void copyMenuItemColor(String baseClass, String colorName) {
        // UIManager.getColor returns null for a missing key or one that does not hold a Color, and
        // that null is stored as it is.
        UIManager.put(baseClass + "." + colorName, UIManager.getColor("MenuItem." + colorName));
    }

    private static Border createPopupBorder(boolean shouldOverrideBg) {
        // The custom border is used when shouldOverrideBg is true or on Windows; otherwise the
        // existing PopupMenu.border default is returned.
        if (shouldOverrideBg || Util.isWindows()) {
            return new DarculaPopupMenuBorder() {
                @Override
                public Insets getBorderInsets(Component c) {
                    return JBUI.insets(1).asUIResource();
                }

                @Override
                public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                    // The translucent background color is drawn over the whole w by h area before
                    // the Darcula border, which is why the border reports itself as opaque.
                    g.setColor(GuiUtils.getRequiredColor("PopupMenu.translucentBackground"));
                    g.fillRect(0, 0, w, h);
                    super.paintBorder(c, g, x, y, w, h);
                }

                @Override
                public boolean isBorderOpaque() {
                    return true;
                }
            };
        } else {
            return UIManager.getBorder("PopupMenu.border");
        }
    }
}
