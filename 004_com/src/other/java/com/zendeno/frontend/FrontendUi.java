/*
 * Shared Swing and console UI helpers for the frontend: application icons, modal dialogs, image
 * loading and one-time UI setup. Each dialog helper first checks whether FrontendApplication runs
 * in console mode and then either asks through ConsoleImpl or shows an Alert or command-link
 * dialog. Dialogs tied to a DialogMessage consult its FilterRule in the general settings: a
 * disabled rule skips the dialog and returns its default, and choosing suppression disables the
 * rule and saves backend state. initializeUi runs once and sets up look and feel, theme colors,
 * toolbar and export settings before registering enum labels.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.html.HtmlExport;
import com.welneria.framework.html.ImageSetResolver;
import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.DialogUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.UiSettings;
import com.welneria.framework.gui.WindowPlacement;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.commandlink.CommandLinkSupport;
import com.welneria.framework.gui.laf.ThemeSetup;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.runtime.installer.platform.macos.MacosUiHelper;
import com.intellij.ui.DarculaColors;
import com.zendeno.agent.util.RuntimeFlags;
import com.zendeno.config.ConfigManager;
import com.zendeno.base.settings.DialogMessage;
import com.zendeno.base.settings.FilterRule;
import com.zendeno.base.settings.GeneralSettings;
import com.zendeno.core.ProbeLabelDefaults;
import com.zendeno.core.util.ColorTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckReturnValue;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.gjt.jclasslib.util.ColorKey;
import org.gjt.jclasslib.util.UiDefaultsKt;

public class FrontendUi {
    /**
     * Resolves icon files under the images folder beside FrontendApplication. imagesFolder is a
     * compile-time constant, so it already holds its value even though it is declared further
     * down.
     */
    public final static ThemedIcon.ImageLocator imageResolver = new ThemedIcon.ImageLocator() {
        @Override
        public URL getImageUrl(String filename) {
            return FrontendApplication.class.getResource(imagesFolder + "/" + filename);
        }
    };

    /**
     * Must be declared before the icon fields: static fields initialize in textual order, and
     * loadImage reads this map while appIcon is being built.
     */
    private static Map<String, ThemedIcon> imageCache = new HashMap<String, ThemedIcon>();
    public final static ImageIcon appIcon = loadImage("zendeno_16.png");
    public final static ImageIcon appIconLarge = loadImage("zendeno_256@n.png");
    private static boolean initialized = false;
    /**
     * Icons from 16 to 256 pixels, presumably for window and taskbar images; built at class
     * initialization through loadImage, so they share its cache.
     */
    public static final List<Image> appImages = Arrays.asList(
            appIcon.getImage(), loadImage("zendeno_24@n.png").getImage(), loadImage("zendeno_32@n.png").getImage(),
            loadImage("zendeno_48@n.png").getImage(), loadImage("zendeno_64@n.png").getImage(),
            loadImage("zendeno_128@n.png").getImage(), appIconLarge.getImage()
    );
    public final static Icon tipIcon = loadImage("tip_16.png");
    public final static Icon blankIcon = new BlankIcon(16, 16);

    static {
        // Runs after the icon fields above, so the bootstrap starts with them already loaded.
        FrontendBootstrap.initialize();
    }

    public static final String imagesFolder = "images";
    private static final String imageSetName = "zendeno_images";

    private static UiSettings uiSettings;

    /**
     * Built on the first call from the backend model and the configured locale, then reused for
     * every later call.
     */
    public static UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = new UiSettings(ConfigManager.getBackend().getModel(), ConfigManager.getConfig().getLocale());
        }
        return uiSettings;
    }

    /**
     * In a GUI, the first button is the default and the last is the cancel button, so buttonTexts
     * must hold at least one entry; the selected index is returned.
     */
    public static int showOptionDialog(Component component, String title, String text, String[] buttonTexts, int optionType) {
        if (FrontendApplication.getInstance().isConsoleMode()) {
            try {
                return ConsoleImpl.getInstance().askOption(text, buttonTexts, null);
            } catch (UserCanceledException e) {
                // Cancelling at the console ends the application with status -1; the return only
                // satisfies the compiler.
                FrontendApplication.getInstance().exit(-1);
                return 0;
            }
        } else {
            return Alert.create(component, "ZendeNo", title, text)
                    .addButtons(buttonTexts)
                    .defaultButton(buttonTexts[0])
                    .cancelButton(buttonTexts[buttonTexts.length - 1])
                    .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                    .show().getSelectedIndex();
        }
    }

    public static Object showCommandLinkDialog(Component component, CommandLinkDialog dialog, boolean cancelButtonVisible) {
        return showCommandLinkDialog(component, dialog, cancelButtonVisible, null);
    }

    public static Object showCommandLinkDialog(Component component, CommandLinkDialog dialog, boolean cancelButtonVisible, DialogMessage dialogMessage) {
        // Default dialog width is 400.
        return showCommandLinkDialog(component, dialog, cancelButtonVisible, dialogMessage, 400);
    }

    public static Object showCommandLinkDialog(Component component, CommandLinkDialog dialog, boolean cancelButtonVisible, DialogMessage dialogMessage, int width) {
        List<CommandLink> commandLinks = dialog.getCommandLinks();

        FilterRule rule;
        // A disabled rule means the user has suppressed this dialog: the first link marked default
        // is returned without asking, or the first link if none is marked.
        if (dialogMessage != null) {
            rule = ConfigManager.getBackend().getGeneralSettings().getFilterRule(dialogMessage);
            if (!rule.isEnabled()) {
                for (CommandLink commandLink : commandLinks) {
                    if (commandLink.isDefault()) {
                        return commandLink.getValue();
                    }
                }
                return commandLinks.get(0).getValue();
            }
        } else {
            rule = null;
        }

        if (FrontendApplication.getInstance().isConsoleMode()) {
            String[] buttonTexts = new String[commandLinks.size()];
            Arrays.setAll(buttonTexts, i -> commandLinks.get(i).getLabel());
            // Prompt is title and text joined by a blank line, skipping empty parts; title "Save"
            // with text "Overwrite?" gives "Save\n\nOverwrite?".
            StringBuilder stringBuilder = new StringBuilder();

            String s = dialog.getTitle();
            if (s.length() > 0) {
                stringBuilder.append(s);
            }

            s = dialog.getText();
            if (s.length() > 0) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n\n");
                }

                stringBuilder.append(s);
            }

            int result = 0;
            try {
                result = ConsoleImpl.getInstance().askOption(stringBuilder.toString(), buttonTexts, null);
            } catch (UserCanceledException e) {
                FrontendApplication.getInstance().exit(-1);
            }

            // A negative answer from the console returns null, the same as closing the GUI dialog.
            if (result >= 0) {
                return commandLinks.get(result).getValue();
            } else {
                return null;
            }
        } else {
            Window parent = DialogUtils.getOptionPaneParent(component);
            // The last argument shows the do-not-show-again option only when the message has a
            // filter rule.
            CommandLink commandLink = CommandLinkSupport.showDialog(dialog, parent, "ZendeNo", width, cancelButtonVisible, rule != null);
            // Disposes any temporary parent frame that getOptionPaneParent created.
            DialogUtils.disposeTempFrame(parent);

            // the user asked not to show this dialog again
            if (rule != null && CommandLinkSupport.isEnabled()) {
                disableSuppression(rule);
            }

            if (commandLink == null) {
                return null;
            } else {
                return commandLink.getValue();
            }
        }
    }

    public static <E extends Enum<E>> E showEnumDialog(Component component, String title, String text, E labelKey1, E labelKey2, int optionType) {
        return showEnumDialog(component, title, text, labelKey1, labelKey2, optionType, null);
    }

    public static <E extends Enum<E>> E showEnumDialog(Component component, String title, String text, E labelKey1, E labelKey2, int optionType, DialogMessage dialogMessage) {
        FilterRule rule;
        if (dialogMessage != null) {
            rule = ConfigManager.getBackend().getGeneralSettings().getFilterRule(dialogMessage);
            // A suppressed dialog answers with labelKey1, the same button the GUI marks as
            // default.
            if (!rule.isEnabled()) {
                return labelKey1;
            }
        } else {
            rule = null;
        }

        if (FrontendApplication.getInstance().isConsoleMode()) {
            // The console lists every constant of the enum by toString, not only the two keys; a
            // negative answer returns labelKey2, the cancel choice.
            Enum<?>[] enumValues = labelKey1.getClass().getEnumConstants();
            String[] labels = new String[enumValues.length];
            Arrays.setAll(labels, i -> enumValues[i].toString());
            int result = 0;
            try {
                result = ConsoleImpl.getInstance().askOption(text, labels, null);
            } catch (UserCanceledException e) {
                FrontendApplication.getInstance().exit(-1);
            }

            if (result >= 0) {
                return (E) enumValues[result];
            } else {
                return labelKey2;
            }
        } else {
            // labelKey1 is default and labelKey2 cancels; the suppression checkbox appears only
            // when a DialogMessage is given.
            AlertResult result = Alert.create(component, "ZendeNo", title, text)
                    .addEnumButtons(labelKey1)
                    .defaultButton(labelKey1)
                    .cancelButton(labelKey2)
                    .suppressionShown(dialogMessage != null)
                    .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                    .show();
            handleSuppression(result.isSuppressionSelected(), rule);
            return (E) result.getSelectedButton();
        }
    }

    /**
     * Does nothing unless the dialog has a rule and the user ticked suppression.
     */
    public static void handleSuppression(boolean suppressionSelected, FilterRule rule) {
        if (rule != null && suppressionSelected) {
            disableSuppression(rule);
        }
    }

    /**
     * Saves backend state at once so the dialog stays suppressed in later sessions.
     */
    public static void disableSuppression(FilterRule rule) {
        rule.setEnabled(false);
        ConfigManager.getBackend().saveState();
    }

    public static void showMessage(Component component, String title, String text, int optionType) {
        showMessage(component, title, text, optionType, null);
    }

    public static void showMessage(Component component, String title, boolean mainMessageRedundant, String text, int optionType) {
        showMessage(component, title, mainMessageRedundant, text, optionType, null);
    }

    public static void showMessage(Component component, String title, String text, int optionType, DialogMessage dialogMessage) {
        // mainMessageRedundant defaults to true in the shorter overloads.
        showMessage(component, title, true, text, optionType, dialogMessage);
    }

    public static void showMessage(Component component, String title, boolean mainMessageRedundant, String text, int optionType, DialogMessage dialogMessage) {
        if (FrontendApplication.getInstance().isConsoleMode()) {
            // Suppressible messages are never printed at the console.
            if (dialogMessage != null) {
                return;
            }
            // Falls back to the title when there is no text.
            if (text != null) {
                System.err.println(text);
            } else {
                System.err.println(title);
            }
            // An error message at the console ends the JVM with status 1 after printing.
            if (optionType == JOptionPane.ERROR_MESSAGE) {
                System.exit(1);
            }
        } else {
            FilterRule rule;
            if (dialogMessage != null) {
                rule = ConfigManager.getBackend().getGeneralSettings().getFilterRule(dialogMessage);
                if (!rule.isEnabled()) {
                    return;
                }
            } else {
                rule = null;
            }
            // A null component falls back to the main frame as the dialog parent.
            boolean suppressionSelected = Alert.create(component != null ? component : FrontendApplication.getInstance().getMainFrame(), "ZendeNo", title, text)
                    .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                    .mainMessageRedundant(mainMessageRedundant)
                    .suppressionShown(dialogMessage != null)
                    .show().isSuppressionSelected();
            handleSuppression(suppressionSelected, rule);
        }
    }

    /**
     * Defers showMessage through SwingUtils.runLater instead of showing it during the current
     * call.
     */
    public static void showMessageLater(final Component component, final String title, final String text, final int optionType, final DialogMessage dialogMessage) {
        SwingUtils.runLater(() -> FrontendUi.showMessage(component, title, text, optionType, dialogMessage));
    }

    public static void showMessageLater(final Component component, final String title, final String text, final int optionType) {
        showMessageLater(component, title, text, optionType, null);
    }

    @CheckReturnValue
    public static ThemedIcon loadImage(String name) {
        // Successful loads are cached by file name. A failed load is not cached, so every later
        // call retries it, prints a stack trace and returns null.
        ThemedIcon image = imageCache.get(name);
        if (image == null) {
            image = ThemedIcon.load(name, imageResolver);
            if (image != null) {
                imageCache.put(name, image);
            } else {
                Thread.dumpStack();
                System.err.println("Could not load image: " + name);
            }
        }
        return image;
    }

    public static URL getImageResource(String name) {
        return FrontendApplication.class.getResource(imagesFolder + "/" + name);
    }

    /**
     * Returns the -Xmx value from the JVM arguments; if it appears more than once the last wins,
     * e.g. "-Xmx512m" then "-Xmx2g" returns "2g".
     */
    public static String getMaxHeapSize(String fallback) {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> args = runtimeMXBean.getInputArguments();
        if (args != null) {
            String heapSize = null;
            for (String arg : args) {
                if (arg.startsWith("-Xmx")) {
                    heapSize = arg.substring(4);
                }
            }
            if (heapSize != null) {
                return heapSize;
            }
        }

        // Without -Xmx, reports 1.2 times maxMemory in megabytes as a decimal; 1073741824 bytes
        // gives "1228.8m". Long.MAX_VALUE, meaning no limit, or 0 returns the fallback.
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory != Long.MAX_VALUE && maxMemory != 0) {
            return (maxMemory * 1.2 / 1024d / 1024d) + "m";
        } else {
            return fallback;
        }
    }

    /**
     * initialized is set only at the end, so a call that fails partway leaves it false and a later
     * call runs every step again.
     */
    static void initializeUi(boolean withLookAndFeel) {
        if (initialized) {
            return;
        }

        // Theme setup must come first so the defaults installed below apply to the chosen look and
        // feel.
        if (withLookAndFeel) {
            initializeLookAndFeel();
        }
        SwingUtils.installLookAndFeelDefaults();
        GuiUtils.initPlatformDefaults();
        GuiUtils.installMouseNavigation();

        // Dark themes dim colors and give the jclasslib views their own value and link colors,
        // plus 18-pixel tree and table rows.
        if (GuiUtils.isDarkLookAndFeel()) {
            if (GuiUtils.isDarkLookAndFeel()) {
                ColorTheme.setDimEnabled(true);

                Map<ColorKey, Color> jclColors = new HashMap<ColorKey, Color>();
                jclColors.put(ColorKey.VALUE, DarculaColors.RED);
                jclColors.put(ColorKey.LINK, ThemeColors.LINK_COLOR);
                jclColors.put(ColorKey.ACTIVE_LINK, ThemeColors.ACTIVE_LINK_COLOR);

                UiDefaultsKt.setColors(jclColors);
                UiDefaultsKt.setTreeRowHeight(18);
            }
            UiDefaultsKt.setTableRowHeight(18);
        }

        if (RuntimeFlags.isMacOs()) {
            // Queued on the event thread rather than run during this call.
            SwingUtilities.invokeLater(MacosUiHelper::prepareNonEdtError);
        }

        GeneralSettings generalSettings = ConfigManager.getBackend().getGeneralSettings();
        ColorTheme.setAlternate(generalSettings.isAlternateTheme());
        ToolbarAction.registerListener(null, generalSettings.getToolbarButton());
        ToolbarAction.setGroupIconSize("editor", generalSettings.getEditorSettings().getIconSize());
        ToolbarAction.setIconCount(2);
        // HTML export resolves images under imageSetName through the same images folder as the
        // icons.
        HtmlExport.register(new ImageSetResolver() {
            @Override
            public String getImageSetName() {
                return imageSetName;
            }

            @Override
            public URL getImageUrl(String imageName) {
                return getImageResource(imageName);
            }
        });

        // Window placement is remembered only if the application has not disabled it and the
        // user's setting allows it.
        WindowPlacement.setPersistent(!FrontendApplication.isWindowPlacementDisabled() && generalSettings.isRememberWindowPlacement());

        EnumLabels.registerEnumLabels();
        ProbeLabelDefaults.registerDefaults();

        initialized = true;
    }

    /**
     * Console mode needs only icon loading; otherwise the theme from general settings is applied,
     * with the application's theme override.
     */
    private static void initializeLookAndFeel() {
        if (FrontendApplication.getInstance().isConsoleMode()) {
            ThemeSetup.initIconLoading();
        } else {
            ThemeSetup.applyTheme(ConfigManager.getBackend().getGeneralSettings(), FrontendApplication.getThemeOverride());
        }
    }

    /**
     * Wraps the HTML in a borderless two-column table with the tip icon top-aligned to its left.
     */
    public static String wrapWithTipIcon(String html) {
        return "<table border=\"0\"><tr><td valign=top>" + SwingLafUtils.iconHtml(tipIcon) + "</td><td>" + html + "</td></tr></table>";
    }
}
