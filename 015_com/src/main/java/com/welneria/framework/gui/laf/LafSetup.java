/*
 * Chooses and installs the Swing look and feel from stored settings, then tunes the UI defaults.
 * apply resolves the theme type, prepares the dark theme for DARCULA and passes the type's class
 * name to applyLookAndFeel. That method installs the icon path patcher and then takes one of two
 * paths. Class names containing "intellij" go through the system look and feel, font overrides and
 * LafManager; any other class is created by reflection, themed by configureTheme and set directly.
 * configureUiDefaults then rewrites many UIManager keys, but only when an IntelliJ look and feel
 * is active.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.frontend.tree.TreeIcons;
import com.welneria.framework.gui.DisableableIcon;
import com.welneria.framework.gui.DisabledIcons;
import com.welneria.framework.gui.AlloyTheme;
import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.DefaultAlloyTheme;
import com.install4j.api.Util;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.laf.darcula.DarculaLaf;
import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderBorder;
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.ide.ui.laf.darcula.ui.DarculaMenuBarUI;
import com.intellij.ide.ui.laf.darcula.ui.DarculaPopupMenuBorder;
import com.intellij.ide.ui.laf.darcula.ui.DarculaTreeUI;
import com.intellij.ide.ui.laf.intellij.WinIntelliJSliderUI;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.IconPathPatcher;
import com.intellij.ui.IconManager;
import com.intellij.util.SVGLoader;
import com.intellij.util.ui.JBUI;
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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Holds only static methods; the state they change lives in UIManager and in the look-and-feel
 * managers it configures.
 */
public class LafSetup {
	/**
	 * Applies settings from {@link LafSettings} to the UI.
	 *
	 * @param forceLightTheme if true, forces the Light look-and-feel (overriding the value in
	 * {@code settings})
	 */
	public static void apply(LafSettings settings, boolean forceLightTheme) {
		try {
			// forceLightTheme wins over the stored type, and resolveType turns AUTO into DARCULA
			// or LIGHT, so laf is never AUTO after this line.
			LafType laf = resolveType(settings.getLafType(), forceLightTheme);
			if (laf == LafType.DARCULA) {
				// Only DARCULA triggers this, and it runs before any look and feel is installed.
				EditorUiUtils.initDarkTheme();
			}

			String className = laf.getClassName();
			// A type without a class name leaves the current look and feel in place, while the
			// macOS and label steps below still run.
			if (className != null) {
				applyLookAndFeel(className, settings);
			}

			if (Util.isMacOS() && forceLightTheme) {
				// Use the Metal file chooser instead of the native one on macOS
				UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
			}
		} catch (Exception e) {
			// On any failure the platform's system look and feel is tried with the same settings;
			// a second failure is ignored, keeping whatever state the attempts reached.
			e.printStackTrace();
			try {
				applyLookAndFeel(UIManager.getSystemLookAndFeelClassName(), settings);
			} catch (Exception e2) {}
		}

		// Computes a label's size once after the look and feel has been set
		JLabel fake = new JLabel("Dummy");
		fake.getPreferredSize();
	}

	/**
	 * Example: forceLightTheme false and AUTO on a system using a dark theme gives DARCULA; any
	 * type other than AUTO is returned unchanged.
	 */
	private static LafType resolveType(LafType lafType, boolean forceLightTheme) {
		if (forceLightTheme) {
			return LafType.LIGHT;
		} else if (lafType == LafType.AUTO) {
			// Automatically match default theme for platform
			if (EditorUiUtils.isSystemDarkTheme() || EditorUiUtils.isDarkThemeRequested()) {
				return LafType.DARCULA;
			} else {
				return LafType.LIGHT;
			}
		} else {
			return lafType;
		}
	}

	/**
	 * The icon patcher is installed first, before either branch sets a look and feel. The
	 * substring test on the class name picks the branch, and configureUiDefaults runs after both
	 * branches.
	 */
	private static void applyLookAndFeel(String className, LafSettings settings) throws Exception {
		installIconLoader();
		if (className.contains("intellij")) {
			configureSystemLaf(settings);
			LafManager.getInstance().setCurrentLookAndFeel(
					new UIManager.LookAndFeelInfo("IntelliJ Laf", className));
		} else {
			// The class must have a public no-argument constructor and be a LookAndFeel; otherwise
			// this throws and apply falls back to the system look and feel.
			LookAndFeel laf = (LookAndFeel) Class.forName(className).newInstance();
			configureTheme(laf);

			UIManager.setLookAndFeel(laf);
		}
		configureUiDefaults();
	}

	public static void installIconLoader() {
		// Paths under /vcs/ or starting with /runConfigurations are redirected to the balloon
		// error icon; every other path gets null.
		IconLoader.installPathPatcher(new IconPathPatcher() {
			@Override
			public String patchPath(String path, ClassLoader classLoader) {
				if (path.startsWith("/vcs/") || path.startsWith("/runConfigurations")) {
					return "/general/balloonError.svg";
				} else {
					return null;
				}
			}
		});
		// Both managers are activated only after the patcher is registered.
		IconLoader.activate();
		IconManager.activate();
	}

	/**
	 * The system look and feel is set first and then patched by LafPatches; if setting it fails,
	 * the error is printed and the font settings are still applied.
	 */
	private static void configureSystemLaf(LafSettings settings) throws Exception {
		try {
			UIManager.setLookAndFeel(UIUtil.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		LafPatches.apply();

		// The custom font family and size reach UISettings only when the custom font is enabled;
		// otherwise the look and feel's own fonts remain.
		if (settings.isCustomFontEnabled()) {
			UISettings uiSettings = UISettings.getInstance();
			uiSettings.setOverrideLafFonts(true);
			uiSettings.setFontFace(settings.getFontFamily());
			uiSettings.setFontSize(settings.getFontSize());
			System.setProperty("ejt.noWindowsSwingAlert", "true");
		}
	}

	/**
	 * Updates the new LaF with themes provided by this library.
	 */
	public static void configureTheme(LookAndFeel laf) {
		// At most one branch applies. Alloy gets a default theme that wraps a custom theme on
		// Windows and null elsewhere. A look and feel whose class name contains "windows" gets its
		// radio menu icon swapped on Windows. Metal itself, matched by exact class so subclasses
		// are excluded, gets the default Metal theme.
		if (laf instanceof AlloyLookAndFeel) {
			AlloyLookAndFeel alloy = (AlloyLookAndFeel) laf;
			AlloyTheme customTheme = Util.isWindows() ? new AlloyTheme() : null;
			alloy.setTheme(new DefaultAlloyTheme(customTheme), false);
		} else if (Util.isWindows() && laf.getClass().getName().toLowerCase().contains("windows")) {
			// Replaces the radio button menu item icon of the Windows look and feel
			try {
				Class<?> xpFactory = Class.forName("com.sun.java.swing.plaf.windows" +
						".WindowsIconFactory");
				// The field is static, so the target passed to set is null; any reflection failure
				// is swallowed and the stock icon stays.
				Field radioButtonMenuItemIcon = xpFactory.getDeclaredField("radioButtonMenuItemIcon");
				radioButtonMenuItemIcon.setAccessible(true);
				radioButtonMenuItemIcon.set(null, new RadioButtonIcon());
			} catch (Exception e) {}
		} else if (laf.getClass() == MetalLookAndFeel.class) {
			MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
		}
	}

	private static void configureUiDefaults() {
		// Non-IntelliJ look and feels skip everything below and keep their own defaults.
		if (EditorUiUtils.isIntelliJLookAndFeel()) {
			LafManager.getInstance().updateUI();

			if (EditorUiUtils.needsButtonSelectionColor()) {
				UIManager.put("JButton.intellij.selectionBackground",
						EditorUiUtils.getColor("Spinner.darcula.enabledButtonColor"));
			}

			if (!Util.isMacOS()) {
				// On macOS the menu bar UI is left unchanged.
				UIManager.put("MenuBarUI", DarculaMenuBarUI.class.getName());
			}

			boolean darcula = EditorUiUtils.isDarcula();

			// Disabled icons are created once per icon and cached
			final Map<Icon, Icon> iconCache = new HashMap<>();
			((DarculaLaf) UIManager.getLookAndFeel()).setDisabledIconProvider(
					(ico, comp) -> {
						// Under Darcula every non-null icon gets a disabled version; otherwise
						// only DisableableIcon instances do. Icons without a positive width and
						// height return null before the cache is used. Because the cache is keyed
						// by icon, the component passed with the first request is the one used to
						// build that icon's disabled version.
						if (((darcula && ico != null) || ico instanceof DisableableIcon)) {
							if (ico.getIconWidth() <= 0 || ico.getIconHeight() <= 0) {
								return null;
							}
							return iconCache.computeIfAbsent(ico,
									icon -> DisabledIcons.createDisabledIcon(icon, comp, true));
						} else {
							return null;
						}
					});

			// Under Darcula, text fields and text areas show inactive text in the disabled menu
			// item color.
			if (darcula) {
				Color disabledFg = EditorUiUtils.getColor("MenuItem.disabledForeground");
				UIManager.put("TextField.inactiveForeground", disabledFg);
				UIManager.put("TextArea.inactiveForeground", disabledFg);
			}

			UIManager.put("Separator.foreground", EditorUiUtils.getColor("Separator.separatorColor"));
			UIManager.put("Tree.editorBorder", BorderFactory.createLineBorder(
					DarculaUIUtil.getOutlineColor(true, true)));
			UIManager.put("Tree.leafIcon", TreeIcons.leafIcon);
			UIManager.put("Tree.openIcon", TreeIcons.openIcon);
			UIManager.put("Tree.closedIcon", TreeIcons.closedIcon);
			// The tree ancestor input map is wrapped in a MergedInputMap that adds an
			// ESCAPE-to-cancel pair.
			UIManager.put("Tree.ancestorInputMap", new MergedInputMap("Tree.ancestorInputMap",
					new Object[]{"ESCAPE", "cancel"}));

			// Radio button menu items use the menu item colors and font
			UIManager.put("RadioButtonMenuItem.background",
					UIManager.get("MenuItem.background"));
			UIManager.put("RadioButtonMenuItem.foreground",
					UIManager.get("MenuItem.foreground"));
			UIManager.put("RadioButtonMenuItem.font",
					UIManager.get("MenuItem.font"));
			UIManager.put("RadioButtonMenuItem.selectionBackground",
					UIManager.get("MenuItem.selectionBackground"));
			UIManager.put("RadioButtonMenuItem.selectionForeground",
					UIManager.get("MenuItem.selectionForeground"));

			UIManager.put("TextPane.background", UIManager.get("TextArea.background"));

			// This reads the Separator.foreground value put above, so that put must stay earlier.
			UIManager.put("TabbedPane.contentAreaColor", UIManager.get("Separator.foreground"));
			UIManager.put("TabbedPane.tabInsets", new InsetsUIResource(2, 9, 2, 9));
			UIManager.put("TabbedPane.opaque", Boolean.FALSE);
			UIManager.put("ToolBarButton.intellij.focusedBorderColor", EditorUiUtils.getBorderColor(160));
			UIManager.put("ToolBarButton.intellij.pressedBorderColor", EditorUiUtils.getBorderColor(200));

			UIManager.put("MenuItemUI", BasicMenuItemUI.class.getName());

			// This must be set before the copies below, which read MenuItem.selectionBackground
			// for the radio and check box menu items and overwrite the earlier radio copy.
			Color lightMenuSelectedBackground = UIUtil.getListSelectionBackground(true);
			UIManager.put("MenuItem.selectionBackground", lightMenuSelectedBackground);
			UIManager.put("Menu.selectionBackground", lightMenuSelectedBackground);
			copyMenuItemColors("MenuItemUI");
			registerRadioButtonMenuItemUI("RadioButtonMenuItem");
			registerRadioButtonMenuItemUI("CheckBoxMenuItem");

			UIManager.put("Tree.intellij.disableWideSelection", true);

			UIManager.put("TableHeader.cellBorder", new DarculaTableHeaderBorder() {
				@Override
				public Insets getBorderInsets(Component c) {
					return JBUI.insets(1).asUIResource();
				}
			});
			// One border instance is shared by four keys.
			Border scrollPaneBorder = new LineBorder(DarculaUIUtil.getOutlineColor(true, false));
			UIManager.put("ScrollPane.border", scrollPaneBorder);
			UIManager.put("Table.scrollPaneBorder", scrollPaneBorder);
			UIManager.put("JideScrollPane.border", scrollPaneBorder);
			UIManager.put("TitledBorder.border", scrollPaneBorder);

			// The instance initializer replaces the shared no-focus border of the cell renderers
			new ContextSensitiveCellRenderer() {
				{
					noFocusBorder = new EmptyBorder(1, 4, 1, 1);
				}
			};

			// The check icon entries are removed from the look-and-feel defaults themselves, not
			// from the developer defaults that UIManager.put writes.
			UIDefaults lafDefs = UIManager.getLookAndFeelDefaults();
			lafDefs.remove("RadioButtonMenuItem.checkIcon");
			lafDefs.remove("RadioButtonMenuItem.checkIconFactory");
			lafDefs.remove("MenuItem.checkIcon");
			lafDefs.remove("MenuItem.checkIconFactory");
			lafDefs.remove("Menu.checkIcon");
			lafDefs.remove("Menu.checkIconFactory");
			UIManager.put("PopupMenu.border", popupMenuBorder(darcula));

			List<String> classes = Arrays.asList(
					"MenuItem",
					"Menu",
					"CheckBoxMenuItem",
					"RadioButtonMenuItem"
			);
			for (String cls : classes) {
				UIManager.put(cls + ".minimumTextOffset", 28);
			}

			// Enter is not bound to an action in trees
			InputMap treeInputMap = (InputMap) UIManager.get("Tree.focusInputMap");
			// The focus input map may be absent, so the removal is guarded.
			if (treeInputMap != null) {
				treeInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			}

			UIManager.put("ListUI", Util.isMacOS() ?
					"com.apple.laf.AquaListUI" : BasicListUI.class.getName());
			UIManager.put("TreeUI", DarculaTreeUI.class.getName());

			UIManager.put("CellStyleTableHeaderUI", IntelliJCellStyleTableHeaderUI.class.getName());
			UIManager.put("SortableTableHeaderUI", IntelliJSortableTableHeaderUI.class.getName());
			// Darcula takes precedence over the platform when choosing the combo box UI; see
			// exComboBoxUiClass.
			UIManager.put("ExComboBoxUI", exComboBoxUiClass(darcula).getName());
			if (Util.isMacOS()) {
				UIManager.put("ComboBox.selectionBackground",
						EditorUiUtils.getColor("List.selectionBackground"));

				// Loads JIDE's Aqua defaults through the UI manager's class loader
				try {
					UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
					// The class is loaded through the UI manager's class loader by reflection; any
					// Throwable, including a missing class, is printed and setup continues.
					Class<?> AquaJideUtils = LookAndFeelFactory.getUIManagerClassLoader().loadClass(
							"com.jidesoft.plaf.aqua.AquaJideUtils");
					AquaJideUtils.getMethod("initComponentDefaults", UIDefaults.class).invoke(
							null, uiDefaults);
					AquaJideUtils.getMethod("initClassDefaults", UIDefaults.class).invoke(
							null, uiDefaults);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// Linux uses the Windows IntelliJ slider UI, and the light theme there also gets a
			// fixed slider foreground.
			if (Util.isLinux()) {
				UIManager.put("SliderUI", WinIntelliJSliderUI.class.getName());

				if (!darcula) {
					UIManager.put("Slider.foreground", Color.decode("#6e6e6e"));
				}
			}

			// Parses a tiny SVG once at startup
			try {
				String icon = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><g>"
						+ "<rect width=\"10\" height=\"10\" x=\"0\" y=\"0\" fill=\"#000\"/>"
						+ "</g></svg>";
				SVGLoader.load(new ByteArrayInputStream(icon.getBytes(
						StandardCharsets.UTF_8)), 1f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the UI class for the given type, e.g. the key RadioButtonMenuItemUI, then copies the
	 * MenuItem values onto that type's keys.
	 */
	private static void registerRadioButtonMenuItemUI(String menuItemType) {
		UIManager.put(menuItemType + "UI", IntelliJRadioButtonMenuItemUI.class.getName());
		copyMenuItemColors(menuItemType);
	}

	/**
	 * Example: for CheckBoxMenuItem this puts CheckBoxMenuItem.border and eight other keys, each
	 * taken from the matching MenuItem key.
	 */
	private static void copyMenuItemColors(String menuItemType) {
		for (String varName : Arrays.asList(
			"border",
			"acceleratorForeground",
			"acceleratorSelectionForeground",
			"disabledForeground",
			"selectionForeground",
			"selectionBackground",
			"acceleratorDelimiter",
			"background",
			"foreground")) {
			copyMenuItemColor(menuItemType, varName);
		}
	}

	private static void copyMenuItemColor(String menuItemType, String colorName) {
		UIManager.put(menuItemType + "." + colorName, UIManager.getColor("MenuItem." + colorName));
	}

	/**
	 * Darcula comes before the platform checks; a light theme on platforms other than macOS and
	 * Windows also falls back to the Darcula class.
	 */
	private static Class exComboBoxUiClass(boolean darcula) {
		if (darcula) {
			return DarculaExComboBoxUI.class;
		} else if (Util.isMacOS()) {
			return MacIntelliJExComboBoxUI.class;
		} else if (Util.isWindows()) {
			return WinIntelliJExComboBoxUI.class;
		} else {
			return DarculaExComboBoxUI.class;
		}
	}

	/**
	 * For Darcula or Windows, the border has one-pixel insets. It fills its whole area with the
	 * translucent popup background and then paints the normal border on top, which is why it
	 * reports itself opaque. Otherwise the current PopupMenu.border is kept.
	 */
	private static Border popupMenuBorder(boolean darcula) {
		if (darcula || Util.isWindows()) {
			return new DarculaPopupMenuBorder() {
				@Override
				public Insets getBorderInsets(Component c) {
					return JBUI.insets(1).asUIResource();
				}

				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					g.setColor(EditorUiUtils.getColor("PopupMenu.translucentBackground"));
					g.fillRect(0, 0, width, height);
					super.paintBorder(c, g, x, y, width, height);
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
