/*
 * Shows the application's message, option, enum and command-link dialogs, loads and caches icons,
 * and performs one-time Swing setup. Every dialog path first checks whether the application runs
 * silent; if so it asks on the console or prints to stderr instead of opening a window. Dialogs
 * tied to a Feature read that feature's HiddenMessage flag from the global settings, skip the
 * dialog when the flag is off, and clear the flag when the user ticks the suppression box. Shared
 * static state is the icon cache, the lazily built UiContext and the initialized flag.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.gui.AdaptiveIcon;
import com.welneria.framework.gui.ScreenBounds;
import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.StyleKeys;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TextInputPane;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.UiContext;
import com.welneria.framework.gui.WindowBoundsStore;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.resources.ExportUtils;
import com.welneria.framework.resources.ImageFolderProvider;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.runtime.installer.platform.macos.MacosUiHelper;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.core.ProbeLabels;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Feature;
import com.zendeno.export.AppSettings;
import com.zendeno.export.HiddenMessage;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckReturnValue;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.gjt.jclasslib.util.ColorKey;
import org.gjt.jclasslib.util.UiDefaultsKt;

public class Dialogs {

    /**
     * Resolves a bare file name against the "images/" folder next to FrontendApplication's class
     * resources; it returns whatever getResource gives, which is null when the image is absent.
     */
    public static final ImageIconSource.ImageUrlResolver imageUrlProvider = new ImageIconSource.ImageUrlResolver() {
        @Override
        public URL getImageUrl(String fileName) {
            URL url = FrontendApplication.class.getResource("images/" + fileName);
            return url;
        }
    };

    /**
     * Must stay declared above the icon fields. Static initializers run in textual order, and the
     * icon fields call loadIcon during class initialization, which would find this map still null
     * if it came later.
     */
    private static Map<String, Icon> iconCache = new HashMap<String, Icon>();

    /**
     * Loaded at class initialization; if a file is missing, loadIcon logs it and the field holds
     * null.
     */
    public static final Icon zendenoIcon16 = loadIcon("zendeno_16.png");
    public static final Icon zendenoIcon256 = loadIcon("zendeno_256@n.png");

    /**
     * Seven sizes from 16 to 256 pixels of the same logo, in ascending order, for use as window
     * icon images. Arrays.asList gives a fixed-size list, so add or remove throws.
     */
    public static final List<Image> appIconImages =
            Arrays.asList(
                    IconUtils.toImage(zendenoIcon16),
                    IconUtils.toImage(loadIcon("zendeno_24@n.png")),
                    IconUtils.toImage(loadIcon("zendeno_32@n.png")),
                    IconUtils.toImage(loadIcon("zendeno_48@n.png")),
                    IconUtils.toImage(loadIcon("zendeno_64@n.png")),
                    IconUtils.toImage(loadIcon("zendeno_128@n.png")),
                    IconUtils.toImage(zendenoIcon256)
            );

    public static final Icon tipIcon = loadIcon("tip_16.png");
    /**
     * A 16 by 16 placeholder; the three public names below all refer to this one instance.
     */
    public static final Icon blankIcon = new SizedIcon(16, 16);
    public static final Icon EMPTY_ICON = blankIcon;
    public static final Icon emptyIcon = blankIcon;

    /**
     * Same folder as the literal used by imageUrlProvider; getImageResource builds its paths from
     * this constant.
     */
    public static final String imageFolder = "images";
    private static final String imageSetName = "zendeno_images";

    /**
     * Built on the first getContext call from the config directory and the application id, then
     * returned unchanged on every later call.
     */
    private static UiContext cachedContext;
    /**
     * Set only as the last step of initialize, so a call that throws part way leaves it false and
     * the next call runs every step again.
     */
    private static boolean initialized;

    static {
        OutOfMemoryAlert.preload();
    }

    /**
     * Lazy accessor; ConfigManager must already be able to supply the config dir and application
     * when this is first called.
     */
    public static UiContext getContext() {
        if (cachedContext == null) {
            cachedContext = new UiContext(
                    ConfigManager.getInstance().getConfigDir(),
                    ConfigManager.getApplication().getId());
        }
        return cachedContext;
    }

    /**
     * Returns the index of the chosen option. In silent mode the console prompt supplies it; a
     * cancel exits with -1, and the 0 is reached only if exit returns. In the GUI the first option
     * is the default and the last the cancel button, so for {"Yes","No","Cancel"} Enter picks 0
     * and Escape picks 2. An empty options array fails at options[0].
     */
    public static int showOptionDialog(Component parent, String title, String message, String[] options, int optionType) {
        if (FrontendApplication.getInstance().isSilent()) {
            try
            {
                return ConsoleImpl.getInstance().askOption(message, options, null);
            }
            catch (UserCanceledException e)
            {
                FrontendApplication.getInstance().exit(-1);
                return 0;
            }
        }

        return Alert.create(parent, "ZendeNo", title, message)
                .addButtons(options)
                .defaultButton(options[0])
                .cancelButton(options[options.length - 1])
                .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                .show()
                .getSelectedIndex();
    }

    /**
     * No suppression flag and the default 400-pixel message width.
     */
    public static Object showCommandLinkDialog(Component parent, CommandLinkPanel panel, boolean showCancel) {
        return showCommandLinkDialogSuppressible(parent, panel, showCancel, null);
    }

    public static Object showCommandLinkDialogSuppressible(Component parent, CommandLinkPanel panel, boolean showCancel, Feature feature) {
        return showCommandLinkDialogFull(parent, panel, showCancel, feature, 400);
    }

    /**
     * When the feature's message is suppressed, returns the first highlighted command's value
     * without asking, or the first command's if none is highlighted. An empty command list then
     * throws. Silent mode joins title and description with a blank line, for example "Save" and
     * "Unsaved changes" become "Save\n\nUnsaved changes", and maps the answer index back to a
     * command.
     */
    public static Object showCommandLinkDialogFull(Component parent, CommandLinkPanel panel, boolean showCancel, Feature feature, int messageWidth) {
        List<CommandLink> commands = panel.getCommands();

        HiddenMessage hiddenMessage = null;
        if (feature != null) {
            hiddenMessage = ConfigManager.getInstance().getGlobalSettings().getMessageFlag(feature);
            if (!hiddenMessage.isShown()) {
                for (CommandLink command : commands) {
                    if (command.isHighlighted()) {
                        return command.getValue();
                    }
                }
                return commands.get(0).getValue();
            }
        }

        if (FrontendApplication.getInstance().isSilent()) {
            String[] options = new String[commands.size()];
            Arrays.setAll(options, i -> commands.get(i).getText());

            StringBuilder message = new StringBuilder();
            String title = panel.getTitle();
            if (!title.isEmpty()) {
                message.append(title);
            }

            String description = panel.getDescription();
            if (!description.isEmpty()) {
                if (message.length() > 0) {
                    message.append("\n\n");
                }
                message.append(description);
            }

            // Starts at 0, so if the console cancels and exit returns, the first command's value
            // is returned.
            int result = 0;
            try
            {
                result = ConsoleImpl.getInstance().askOption(message.toString(), options, null);
            }
            catch (UserCanceledException e)
            {
                FrontendApplication.getInstance().exit(-1);
            }
            // A negative answer from the console maps to null, the same value the GUI path gives
            // for no selection.
            if (result >= 0) {
                return commands.get(result).getValue();
            } else {
                return null;
            }
        }

        Window optionPaneParent = TextInputPane.getOptionPaneParent(parent);
        CommandLink selectedCommand = CommandLinkDialog.showDialog(
                panel, optionPaneParent, "ZendeNo", messageWidth, showCancel, hiddenMessage != null);
        // Paired with getOptionPaneParent above; runs after the modal dialog has returned.
        TextInputPane.disposeTempFrame(optionPaneParent);
        // The checkbox state is read from CommandLinkDialog statically, so it must be queried
        // right after showDialog, before another such dialog opens.
        if (hiddenMessage != null && CommandLinkDialog.isDoNotShowAgainSelected()) {
            clearSuppression(hiddenMessage);
        }
        return selectedCommand == null ? null : selectedCommand.getValue();
    }

    public static <E extends Enum<E>> E showEnumDialog(Component parent, String title, String message, E enumValue, E cancelValue, int optionType) {
        return showEnumDialogSuppressible(parent, title, message, enumValue, cancelValue, optionType, null);
    }

    /**
     * A suppressed feature returns enumValue without prompting. In silent mode the options are
     * every constant of the enum in declaration order, labelled by toString, and the answer index
     * selects the constant. A negative answer gives cancelValue. In the GUI enumValue is the
     * default button and cancelValue the cancel button.
     */
    public static <E extends Enum<E>> E showEnumDialogSuppressible(Component parent, String title, String message, E enumValue, E cancelValue, int optionType, Feature feature) {
        HiddenMessage hiddenMessage = null;
        if (feature != null) {
            hiddenMessage = ConfigManager.getInstance().getGlobalSettings().getMessageFlag(feature);
            if (!hiddenMessage.isShown()) {
                return enumValue;
            }
        }

        if (FrontendApplication.getInstance().isSilent()) {
            Class<E> enumClass = (Class<E>) enumValue.getClass();
            E[] enumConstants = enumClass.getEnumConstants();
            String[] options = new String[enumConstants.length];
            Arrays.setAll(options, i -> enumConstants[i].toString());

            // Stays 0 if the console cancels and exit returns, giving the enum's first constant.
            int result = 0;
            try
            {
                result = ConsoleImpl.getInstance().askOption(message, options, null);
            }
            catch (UserCanceledException e)
            {
                FrontendApplication.getInstance().exit(-1);
            }
            if (result >= 0) {
                return enumConstants[result];
            } else {
                return cancelValue;
            }
        }

        AlertResult result = Alert.create(parent, "ZendeNo", title, message)
                .addEnumButtons(enumValue)
                .defaultButton(enumValue)
                .cancelButton(cancelValue)
                .suppressionShown(feature != null)
                .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                .show();
        // Has effect only when a feature was given, since hiddenMessage is null otherwise.
        applySuppressionResult(result.isSuppressionSelected(), hiddenMessage);
        return (E) result.getSelectedButton();
    }

    /**
     * Does nothing unless a flag exists and the user ticked the suppression box.
     */
    public static void applySuppressionResult(boolean suppressionSelected, HiddenMessage hiddenMessage) {
        if (hiddenMessage != null && suppressionSelected) {
            clearSuppression(hiddenMessage);
        }
    }

    /**
     * Turning the flag off marks the message as suppressed for every later dialog of this feature,
     * and the settings are saved through ConfigManager's async save.
     */
    public static void clearSuppression(HiddenMessage hiddenMessage) {
        hiddenMessage.setShown(false);
        ConfigManager.getInstance().saveAsync();
    }

    /**
     * Plain message with the main text treated as redundant and no suppression.
     */
    public static void showMessage(Component parent, String title, String message, int optionType) {
        showMessageSuppressible(parent, title, message, optionType, null);
    }

    public static void showMessageRedundant(Component parent, String title, boolean redundant, String message, int optionType) {
        showMessageFull(parent, title, redundant, message, optionType, null);
    }

    public static void showMessageSuppressible(Component parent, String title, String message, int optionType, Feature feature) {
        showMessageFull(parent, title, true, message, optionType, feature);
    }

    /**
     * Silent mode is checked before the flag, so there suppressible messages are dropped outright
     * and others go to stderr, printing the title only when message is null. An ERROR_MESSAGE then
     * ends the JVM with status 1. In the GUI a suppressed feature returns before any alert is
     * built.
     */
    public static void showMessageFull(Component parent, String title, boolean redundant, String message, int optionType, Feature feature) {
        if (FrontendApplication.getInstance().isSilent()) {
            if (feature != null) {
                return;
            }

            if (message != null) {
                System.err.println(message);
            } else {
                System.err.println(title);
            }
            if (optionType == JOptionPane.ERROR_MESSAGE) {
                System.exit(1);
            }
            return;
        }

        HiddenMessage hiddenMessage = null;
        if (feature != null) {
            hiddenMessage = ConfigManager.getInstance().getGlobalSettings().getMessageFlag(feature);
            if (!hiddenMessage.isShown()) {
                return;
            }
        }

        AlertResult result = Alert.create(resolveParentComponent(parent), "ZendeNo", title, message)
                .alertType(AlertType.fromOptionType(optionType, AlertType.INFORMATION))
                .mainMessageRedundant(redundant)
                .suppressionShown(feature != null)
                .show();
        applySuppressionResult(result.isSuppressionSelected(), hiddenMessage);
    }

    /**
     * Prefers the component's enclosing window. A component outside any window falls back to
     * BaseFrame's active window, and a null parent falls back to the splash window.
     */
    private static Component resolveParentComponent(Component parentComponent) {
        if (parentComponent != null) {
            Window window = SwingUtilities.getWindowAncestor(parentComponent);
            if (window != null) {
                return window;
            } else {
                return BaseFrame.getActiveWindow();
            }
        } else {
            return FrontendApplication.getInstance().getSplashWindow();
        }
    }

    /**
     * Queues the dialog through SwingUtils.runLater instead of showing it during this call; the
     * lambda captures the arguments as they are now.
     */
    public static void showMessageLater(Component parent, String title, String message, int optionType, Feature feature) {
        SwingUtils.runLater(() ->  showMessageSuppressible(parent, title, message, optionType, feature));
    }

    public static void showMessageLaterPlain(Component parent, String title, String message, int optionType) {
        showMessageLater(parent, title, message, optionType, null);
    }

    /**
     * Caches by file name, and only successful loads are stored. A missing image therefore returns
     * null and prints a stack trace and a message again on every call.
     */
    @CheckReturnValue
    public static Icon loadIcon(String fileName) {
        Icon icon = iconCache.get(fileName);
        if (icon == null) {
            icon = AdaptiveIcon.createIcon(fileName, imageUrlProvider);
            if (icon != null) {
                iconCache.put(fileName, icon);
            } else {
                Thread.dumpStack();
                System.err.println("Could not load image: " + fileName);
            }
        }
        return icon;
    }

    public static Icon getIcon(String fileName) {
        return loadIcon(fileName);
    }

    /**
     * Null when the resource does not exist; this is the lookup behind the registered image set.
     */
    public static URL getImageResource(String name) {
        URL url = FrontendApplication.class.getResource(imageFolder + "/" + name);
        return url;
    }

    /**
     * The loop keeps the last -Xmx argument, so "-Xmx512m -Xmx2g" yields "2g". Without one, it
     * uses the runtime limit scaled by 1.2 in MiB. For 1073741824 bytes that is about 1228.8
     * followed by "m", unrounded, so a fractional value is possible. Long.MAX_VALUE (no limit) and
     * 0 fall through to the default.
     */
    public static String getMaxHeapSize(String defaultMaxHeapSize) {
        RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
        final List<String> inputArguments = mxbean.getInputArguments();
        if (inputArguments != null) {
            String maxMemory = null;
            for (String argument : inputArguments) {
                if (argument.startsWith("-Xmx")) {
                    maxMemory = argument.substring(4);
                }
            }
            if (maxMemory != null) {
                return maxMemory;
            }
        }

        long maxMemoryInBytes = Runtime.getRuntime().maxMemory();
        if (maxMemoryInBytes != Long.MAX_VALUE && maxMemoryInBytes != 0) {
            return (double) maxMemoryInBytes * 1.2 / 1024 / 1024 + "m";
        }
        return defaultMaxHeapSize;
    }

    /**
     * Idempotent through the initialized flag. The theme is applied only when the splash is shown,
     * and before the look-and-feel defaults are installed.
     */
    static void initialize(boolean showSplash) {
        if (initialized) {
            return;
        }

        if (showSplash) {
            applyThemeSettings();
        }
        SwingUtils.installLookAndFeelDefaults();

        SwingUtils.installPlatformDefaults();
        SwingUtils.installExtraMouseButtonNavigation();
        // Hooks applyLookAndFeelColors to the application so the jclasslib colors follow the
        // current look and feel.
        ComponentHelper.registerAndNotify(FrontendApplication.getInstance(), e -> applyLookAndFeelColors());

        // Copies the row heights into the jclasslib defaults after the look-and-feel defaults are
        // installed above, so the values match the active theme.
        UiDefaultsKt.setTreeRowHeight(UIManager.getInt("Tree.rowHeight"));
        UiDefaultsKt.setTableRowHeight(UIManager.getInt("Table.rowHeight"));

        // On macOS the helper runs later on the event thread, and is skipped entirely in a
        // headless environment.
        if (EncodingUtil.isMacOS()) {
            SwingUtilities.invokeLater(() -> {
                if (!GraphicsEnvironment.isHeadless()) {
                    MacosUiHelper.prepareNonEdtError();
                }
            });
        }

        AppSettings settings = ConfigManager.getInstance().getGlobalSettings();
        // Toolbar and color settings come from the same global settings object used for the
        // dialogs' suppression flags.
        com.zendeno.core.util.ThemeColors.setUseAlternate(settings.isHighContrast());
        // The null scope takes the icon mode; the "editor" scope takes the key-binding mode.
        ToolbarAction.configure(null, settings.getIconMode());
        ToolbarAction.configure("editor", settings.getKeyBindings().getMode());
        ToolbarAction.setDisplayMode(2);

        // initialize image set
        ExportUtils.registerImageProvider(new ImageFolderProvider() {
            @Override
            public String getName() {
                return imageSetName;
            }

            @Override
            public URL getImageUrl(String fileName) {
                return Dialogs.getImageResource(fileName);
            }
        });

        // Window sizes are remembered only outside screencast mode and only when the user setting
        // is on.
        WindowBoundsStore.setEnabled(!FrontendApplication.isScreencast() && settings.isRememberWindowSizes());

        EnumLabelRegistry.registerEnumLabels();
        ProbeLabels.loadLabels();

        if (FrontendApplication.isScreencast()) {
            ScreenBounds.setupForScreencast();
        }

        initialized = true;
    }

    /**
     * For a dark look and feel, three jclasslib color keys are mapped to the application's alert
     * and link colors. Otherwise an empty map is set and the dark tint is turned off.
     */
    private static void applyLookAndFeelColors() {
        if (LafHelper.isDarkLaf()) {
            com.zendeno.core.util.ThemeColors.setDarkTintEnabled(true);
            Map<ColorKey, Color> map = new HashMap<ColorKey, Color>();
            map.put(ColorKey.VALUE, ColorPalette.alertColor);
            map.put(ColorKey.LINK, StyleKeys.linkColor);
            map.put(ColorKey.ACTIVE_LINK, StyleKeys.activeLinkColor);
            UiDefaultsKt.setColors(map);
        } else {
            com.zendeno.core.util.ThemeColors.setDarkTintEnabled(false);
            UiDefaultsKt.setColors(Collections.emptyMap());
        }
    }

    /**
     * Look and feel comes from the global settings, with the test-mode flag passed along.
     */
    private static void applyThemeSettings() {
        LafHelper.applyLookAndFeel(
                ConfigManager.getInstance().getGlobalSettings(),
                FrontendApplication.isTestMode());
    }

    /**
     * Builds a borderless two-cell HTML table with the tip icon top-aligned on the left and the
     * text on the right. The tip is inserted as-is, so any markup it contains is rendered as HTML.
     */
    public static String formatTip(String tip) {
        return "<table border=\"0\"><tr><td valign=top>" +
               SwingLafUtils.iconHtml(tipIcon) +
               "</td><td>" + tip + "</td></tr></table>";
    }
}
