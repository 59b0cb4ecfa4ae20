/*
 * Collects the front end's shared Swing helpers: a cached image loader that resolves file names
 * under the images directory next to FrontendApplication, the application's window and status
 * icons, user dialogs, and one-time Look and Feel setup. Every dialog method checks
 * FrontendApplication's console mode and, when it is on, asks through the install4j console
 * instead of showing a Swing alert, treating a UserCanceledException as a request to exit. Dialogs
 * tied to a Feature flag read a HiddenMessage from the settings store. When that message is no
 * longer shown they return a default without asking, and when the user ticks the suppression box
 * they mark it hidden and save the profiler config in the background. initLookAndFeel does its
 * work only on its first call, installing the Look and Feel and configuring toolbar sizes, the
 * HTML image resolver and window-state memory from the settings store.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.HelpLinks;
import com.welneria.framework.gui.IconLoader2;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.LookAndFeelFixer;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowStateRegistry;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.util.IconSettings;
import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.ImageResolver;
import com.zendeno.attach.AttachPaths;
import com.zendeno.export.AppSettings;
import com.zendeno.export.HiddenMessage;
import com.zendeno.frontend.views.actions.HelpAction;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings3.Feature;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckReturnValue;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;

public class IconLoader {
    /**
     * Maps a bare file name to a class-path resource under images relative to FrontendApplication,
     * so "tip_16.png" is looked up as "images/tip_16.png"; imagesDirectory is a compile-time
     * constant, so its later declaration does not matter here.
     */
    public static final IconLoader2.ResourceResolver imageUrlResolver = new IconLoader2.ResourceResolver() {
        @Override
        public URL getImageUrl(String fileName) {
            return FrontendApplication.class.getResource(imagesDirectory + "/" + fileName);
        }
    };
    /**
     * Must be initialised before the icon fields below, because their initialisers call loadImage,
     * which reads and fills this map during class initialisation.
     */
    private static Map<String, IconLoader2> imageCache = new HashMap<String, IconLoader2>();

    public static final ImageIcon zendenoIcon = IconLoader.loadImage("zendeno_16.png");
    public static final ImageIcon largeZendenoIcon = IconLoader.loadImage("zendeno_256@n.png");

    /**
     * Seven sizes of the same application image, from 16 to 256 pixels, so the window system can
     * pick the size closest to what it needs.
     */
    public static final List<Image> windowIcons = Arrays.asList(
            zendenoIcon.getImage(),
            IconLoader.loadImage("zendeno_24@n.png").getImage(),
            IconLoader.loadImage("zendeno_32@n.png").getImage(),
            IconLoader.loadImage("zendeno_48@n.png").getImage(),
            IconLoader.loadImage("zendeno_64@n.png").getImage(),
            IconLoader.loadImage("zendeno_128@n.png").getImage(),
            largeZendenoIcon.getImage()
    );
    public static final Icon defaultIcon = HelpAction.smallIcon;
    public static final Icon tipIcon = IconLoader.loadImage("tip_16.png");
    public static final Icon emptyIcon = new BlankIcon(16, 16);
    public static final String imagesDirectory = "images";
    private static final String imageResourceRoot = "zendeno_images";

    private static HelpLinks context;
    private static boolean lookAndFeelInitialized;

    /**
     * Created on the first call from the documentation directory and the distribution directory's
     * URI, then reused on later calls.
     */
    public static HelpLinks getContext() {
        if (context == null) {
            context = new HelpLinks(AttachPaths.getDocDir(), AttachPaths.getDistDir().toURI().toString());
        }
        return context;
    }

    /**
     * Returns the index into options of the chosen answer; in the GUI the first option is the
     * default button and the last one acts as cancel, so options needs at least one entry.
     */
    public static int askOption2(final Component parentComponent, final String title, final String message, final String[] options, int type) {
        if (FrontendApplication.getInstance().isConsoleMode()) {
            try {
                return ConsoleImpl.getInstance().askOption(message, options, null);
            } catch (UserCanceledException e) {
                // A cancelled console prompt ends the application with status -1; the 0 is only
                // reached if exitApplication returns.
                FrontendApplication.getInstance().exitApplication(-1);
                return 0;
            }
        } else {
            return Alert.create(parentComponent, "ZendeNo", title, message).addButtons(options)
                    .defaultButton(options[0]).cancelButton(options[options.length - 1]).alertType(AlertType.fromOptionType(type)).show().getSelectedIndex();
        }
    }

    /**
     * Show a dialog with command links for the user to choose from.
     *
     * @param parentComponent the parent component, may be null
     * @param commandLinkPanel the command link panel
     * @return the data of the {@link CommandLinkButton} that was chosen
     */
    public static Object showCommandLinks(Component parentComponent, CommandLinkPanel commandLinkPanel, boolean withCancel) {
        // Shows the dialog without a suppression flag, so it is always asked and no "don't show
        // again" box is offered.
        return showCommandLinks(parentComponent, commandLinkPanel, withCancel, null);
    }

    public static Object showCommandLinks(Component parentComponent, CommandLinkPanel commandLinkPanel, boolean withCancel, Feature messageFlag) {
        // Uses a minimum dialog width of 400.
        return showCommandLinks(parentComponent, commandLinkPanel, withCancel, messageFlag, 400);
    }

    /**
     * Returns the data of the chosen link, or null when the dialog is cancelled or the console
     * answer is negative.
     */
    public static Object showCommandLinks(Component parentComponent, CommandLinkPanel commandLinkPanel, boolean withCancel, Feature messageFlag, int minWidth) {
        final List<CommandLinkButton> commandLinks = commandLinkPanel.getCommands();
        HiddenMessage hiddenMessage;
        if (messageFlag != null) {
            hiddenMessage = ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(messageFlag);
            // The user has suppressed this question earlier, so the answer is chosen without
            // asking: the first recommended link, or the first link when none is recommended.
            if (!hiddenMessage.isShown()) {
                for (CommandLinkButton commandLink : commandLinks) {
                    if (commandLink.isRecommended()) {
                        return commandLink.getData();
                    }
                }
                return commandLinks.get(0).getData();
            }
        } else {
            hiddenMessage = null;
        }
        if (FrontendApplication.getInstance().isConsoleMode()) {
            String[] options = new String[commandLinks.size()];
            Arrays.setAll(options, i -> commandLinks.get(i).getCommandText());
            StringBuilder buffer = new StringBuilder();
            final String title = commandLinkPanel.getTitle();
            // Builds the console prompt as title, a blank line, then description, leaving out
            // whichever part is empty; title must be non-null, description may be null.
            if (title.length() > 0) {
                buffer.append(title);
            }
            final String description = commandLinkPanel.getDescription();
            if (description != null && description.length() > 0) {
                if (buffer.length() > 0) {
                    buffer.append("\n\n");
                }
                buffer.append(description);
            }
            // Stays 0 if the prompt is cancelled and exitApplication returns, so the first link
            // would then be taken.
            int result = 0;
            try {
                result = ConsoleImpl.getInstance().askOption(buffer.toString(), options, null);
            } catch (UserCanceledException e) {
                FrontendApplication.getInstance().exitApplication(-1);
            }
            if (result >= 0) {
                return commandLinks.get(result).getData();
            } else {
                return null;
            }
        }
        // The owner window from OptionDialogs is disposed again right after the dialog closes.
        Window owner = OptionDialogs.getOwnerWindow(parentComponent);
        // The last argument makes the dialog offer the "don't show again" checkbox only when a
        // suppression flag was given.
        CommandLinkButton commandLinkButton = CommandLinkDialog.showCommandDialog(commandLinkPanel, owner, "ZendeNo", minWidth, withCancel, hiddenMessage != null);
        OptionDialogs.disposeOwnerWindow(owner);
        if (hiddenMessage != null && CommandLinkDialog.isDontShowAgainChecked()) {
            disableSuppression(hiddenMessage);
        }
        return commandLinkButton == null
               ? null
               : commandLinkButton.getData();
    }

    /**
     * Show an option dialog with all values of an enum as buttons. The buttons will be labeled with the
     * <code>toString</code> result of each value.
     *
     * @param parentComponent the parent component, may be null
     * @param title           the title of the dialog
     * @param message         the message of the dialog
     * @param defaultOption   the default option, also defines the enum in question
     * @param cancelOption    the option that indicates that the dialog has been cancelled
     * @param confirmation    the option type of the alert
     * @return the enum value that was chosen by the user
     */
    public static <E extends Enum<E>> E showEnumOption(Component parentComponent, final String title, final String message, E defaultOption, E cancelOption, int confirmation) {
        // Shows the choice without a suppression flag.
        return showEnumOption(parentComponent, title, message, defaultOption, cancelOption, confirmation, null);
    }

    /**
     * Returns defaultOption unasked when the flag's message is suppressed, and cancelOption when
     * the console prompt returns a negative index.
     */
    public static <E extends Enum<E>> E showEnumOption(Component parentComponent, final String title, final String message, E defaultOption, E cancelOption, int confirmation, Feature messageFlag) {
        HiddenMessage hiddenMessage;
        if (messageFlag != null) {
            hiddenMessage = ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(messageFlag);
            if (!hiddenMessage.isShown()) {
                return defaultOption;
            }
        } else {
            hiddenMessage = null;
        }
        if (FrontendApplication.getInstance().isConsoleMode()) {
            // Offers every constant of the enum in declaration order, labelled by toString, so the
            // console answer index maps straight back into values.
            final E[] values = (E[])defaultOption.getClass().getEnumConstants();
            String[] options = new String[values.length];
            Arrays.setAll(options, i -> values[i].toString());
            int result = 0;
            try {
                result = ConsoleImpl.getInstance().askOption(message, options, null);
            } catch (UserCanceledException e) {
                FrontendApplication.getInstance().exitApplication(-1);
            }
            if (result >= 0) {
                return values[result];
            } else {
                return cancelOption;
            }
        } else {
            // addEnumButtons takes its button set from the enum of defaultOption, and the
            // suppression checkbox is shown only when a flag was passed.
            AlertResult alertResult = Alert.create(parentComponent, "ZendeNo", title, message).addEnumButtons(defaultOption)
                    .defaultButton(defaultOption).cancelButton(cancelOption).suppressionShown(messageFlag != null).alertType(AlertType.fromOptionType(confirmation)).show();
            handleSuppression(alertResult.isSuppressionSelected(), hiddenMessage);
            return (E)alertResult.getSelectedButton();
        }
    }

    /**
     * Hides the message only when the user ticked the suppression box and a HiddenMessage exists;
     * a null hiddenMessage means the dialog had no flag.
     */
    public static void handleSuppression(boolean result, HiddenMessage hiddenMessage) {
        if (hiddenMessage != null && result) {
            disableSuppression(hiddenMessage);
        }
    }

    /**
     * Marks the message as no longer shown and persists that through an asynchronous config save,
     * so later calls with the same flag skip the dialog.
     */
    public static void disableSuppression(HiddenMessage hiddenMessage) {
        hiddenMessage.setShown(false);
        ProfilerConfig.getInstance().saveAsync();
    }

    public static void showMessage(final Component parentComponent, final String title,
                                   final String message, int type) {
        showMessage(parentComponent, title, message, type, null);
    }

    public static void showMessage(final Component parentComponent, final String title,
                                   final String message, int type, Feature messageFlag) {
        // In console mode every flagged message is dropped; other messages go to standard error,
        // using the title when the message is null.
        if (FrontendApplication.getInstance().isConsoleMode()) {
            if (messageFlag != null) {
                return;
            }
            if (message != null) {
                System.err.println(message);
            } else {
                System.err.println(title);
            }
            // An error message in console mode ends the JVM with status 1 right after printing.
            if (type == JOptionPane.ERROR_MESSAGE) {
                System.exit(1);
            }
        } else {
            HiddenMessage hiddenMessage;
            if (messageFlag != null) {
                hiddenMessage = ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(messageFlag);
                // Suppressed messages are not shown in the GUI.
                if (!hiddenMessage.isShown()) {
                    return;
                }
            } else {
                hiddenMessage = null;
            }
            boolean result = Alert.create(parentComponent, "ZendeNo", title, message).alertType(AlertType.fromOptionType(type)).suppressionShown(messageFlag != null).show().isSuppressionSelected();
            handleSuppression(result, hiddenMessage);
        }
    }

    /**
     * Runs at once when already on the event dispatch thread, otherwise queues the dialog there.
     */
    public static void showMessageLater(final Component parentComponent, final String title,
                                        final String message, int type, Feature messageFlag) {
        runOnEventThread(() -> showMessage(parentComponent, title, message, type, messageFlag));
    }

    public static void showMessageLater(final Component parentComponent, final String title,
                                        final String message, int type) {
        showMessageLater(parentComponent, title, message, type, null);
    }

    @CheckReturnValue
    public static IconLoader2 loadImage(String fileName) {
        IconLoader2 icon = imageCache.get(fileName);
        if (icon == null) {
            icon = IconLoader2.load(fileName, imageUrlResolver);
            if (icon != null) {
                imageCache.put(fileName, icon);
            } else {
                Thread.dumpStack();
                System.err.println("Could not load image: " + fileName);
            }
        }
        return icon;
    }

    /**
     * Same cached lookup as loadImage.
     */
    public static IconLoader2 loadIcon(String fileName) {
        return loadImage(fileName);
    }

    /**
     * Same cached lookup as loadImage.
     */
    public static IconLoader2 load(String fileName) {
        return loadImage(fileName);
    }

    /**
     * Same cached lookup as loadImage.
     */
    public static IconLoader2 getIcon(String fileName) {
        return loadImage(fileName);
    }

    /**
     * Resolves the same path as imageUrlResolver but bypasses the image cache; used by the HTML
     * resolver set up in initLookAndFeel.
     */
    public static URL getImageResource(String fileName) {
        return FrontendApplication.class.getResource(imagesDirectory + "/" + fileName);
    }

    /**
     * Show an error message for a caught out-of-memory error.
     */
    public static void showOutOfMemoryError() {
        // Uses ERROR_MESSAGE, so in console mode showMessage prints the text and then ends the JVM
        // with status 1.
        showMessage(CascadingFrame.findFallbackFrame(),
                "Out of memory",
                "There has been an out of memory error. Please set an -Xmx value higher than the current " +
                        getMaxHeapSize("value") +
                        " in\n\n" +
                        getVmOptionsFile(true).getAbsolutePath() +
                        "\n\nand restart ZendeNo.",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same text as showOutOfMemoryError but a warning, so the application keeps running in console
     * mode.
     */
    public static void showOutOfMemoryWarning() {
        showMessage(CascadingFrame.findFallbackFrame(),
                "Out of memory",
                "There has been an out of memory error. You can set an -Xmx value higher than the current " +
                        getMaxHeapSize("value") +
                        " in\n\n" +
                        getVmOptionsFile(true).getAbsolutePath() +
                        "\n\nand restart ZendeNo.",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * On a Mac with onMac set the file is ~/Library/Preferences/zendeno.vmoptions; everywhere else
     * it is ~/.zendeno10/zendeno.vmoptions.
     */
    public static File getVmOptionsFile(boolean onMac) {
        final String userHome = System.getProperty("user.home");
        if (onMac && PlatformUtils.current.isMac()) {
            return new File(userHome, "Library/Preferences/zendeno.vmoptions");
        } else {
            return new File(userHome, ".zendeno10" + File.separator + "zendeno.vmoptions");
        }
    }

    /**
     * Returns the value of the last -Xmx argument, so "-Xmx2g" gives "2g". Without one it reports
     * 1.2 times the runtime's maximum heap in MiB as a decimal, so 1073741824 bytes gives
     * "1228.8m". When the maximum is unbounded or 0, it returns defaultValue.
     */
    public static String getMaxHeapSize(String defaultValue) {
        final List<String> argumentList = ManagementFactory.getRuntimeMXBean().getInputArguments();
        if (argumentList != null) {
            final String prefix = "-Xmx";
            String maxMemoryOption = null;
            for (final String argument : argumentList) {
                if (argument.startsWith(prefix)) {
                    maxMemoryOption = argument.substring(prefix.length());
                }
            }
            if (maxMemoryOption != null) {
                return maxMemoryOption;
            }
        }
        final long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory != Long.MAX_VALUE && maxMemory != 0) {
            return maxMemory * 1.2 / 1024 / 1024 + "m";
        } else {
            return defaultValue;
        }
    }

    /**
     * Guarded by a flag set only at the very end, so a call that fails partway is repeated in full
     * by the next call.
     */
    static void initLookAndFeel(boolean installLaf) {
        if (lookAndFeelInitialized) {
            return;
        }
        if (installLaf) {
            // Set before installLookAndFeel, which may instantiate the Alloy Look and Feel.
            AlloyLookAndFeel.setProperty("alloy.licenseCode", "<alloy-license-code>");
            // The default locale becomes English except in test mode with a display.
            if (!FrontendApplication.isTestMode() || SwingLafUtils.isHeadless()) {
                Locale.setDefault(Locale.ENGLISH);
            }
            installLookAndFeel();
        }
        // Runs whether or not installLaf is set, so platform defaults are applied on top of
        // whichever Look and Feel is active.
        SwingLafUtils.installLookAndFeel();
        SwingLafUtils.configurePlatformDefaults();
        if (SwingLafUtils.isWindowsLaf()) {
            UIManager.put("SplitPane.border", new BorderUIResource.EmptyBorderUIResource(0, 0, 0, 0));
        }

        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        // The null tag sets the general toolbar icon size from the icon mode; the "editor" tag
        // uses the icon size from the startup options, which are cast to IconSettings.
        ToolbarAction.setTagSize(null, settings.getIconMode());
        ToolbarAction.setTagSize("editor", ((IconSettings) settings.getStartupOptions().getSettings()).getIconSize());
        ToolbarAction.setMaxTextLines(2);
        // HTML image references are resolved under zendeno_images through getImageResource.
        HtmlUtils.setResolver(new ImageResolver() {
            @Override
            public String getImageDirectory() {
                return imageResourceRoot;
            }

            @Override
            public URL resolveUrl(String fileName) {
                return IconLoader.getImageResource(fileName);
            }
        });
        // Window sizes are remembered only outside screencast mode and when the user setting
        // allows it.
        WindowStateRegistry.setEnabled(!FrontendApplication.isScreencast() && settings.isRememberWindowSizes());

        lookAndFeelInitialized = true;
    }

    /**
     * Chooses a Look and Feel from a setting code: 1 is Alloy, 2 is Metal, 3 is the system Look
     * and Feel, or GTK with the system one as fallback on Linux. Any other code leaves the current
     * Look and Feel untouched.
     */
    private static void installLookAndFeel() {
        if (FrontendApplication.getInstance().isConsoleMode()) {
            return;
        }

        int selectedLaf = FrontendApplication.isTestMode() ? AppSettings.defaultLookAndFeel
                                                           : ProfilerConfig.getInstance().getSettingsStore().getLookAndFeel();
        if (PlatformUtils.current.isMac()) {
            // A Mac always uses the system Look and Feel, whatever the setting says.
            selectedLaf = 3;
        }
        String laf = null;
        String fallbackLaf = null;
        switch (selectedLaf) {
            case 1:
                laf = "com.incors.plaf.alloy.AlloyLookAndFeel";
                break;
            case 2:
                laf = "javax.swing.plaf.metal.MetalLookAndFeel";
                break;
            case 3:
                if (Util.isLinux()) {
                    laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
                    fallbackLaf = UIManager.getSystemLookAndFeelClassName();
                } else {
                    laf = UIManager.getSystemLookAndFeelClassName();
                }
                break;
        }
        if (laf != null) {
            try {
                applyLookAndFeel(laf);
            } catch (Exception e) {
                if (fallbackLaf != null) {
                    try {
                        applyLookAndFeel(fallbackLaf);
                    } catch (Exception exception) {
                    }
                }
            }
            if (PlatformUtils.current.isMac() && FrontendApplication.isTestMode()) {
                // In test mode on a Mac the file chooser is rendered with the Metal UI.
                UIManager.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            }
        }
    }

    /**
     * Instantiates the class by name, lets LookAndFeelFixer adjust it before installing it, and
     * throws when the class is missing, cannot be created or is unsupported.
     */
    private static void applyLookAndFeel(String laf) throws Exception {
        LookAndFeel lookAndFeel = (LookAndFeel)Class.forName(laf).newInstance();
        LookAndFeelFixer.fixLookAndFeel(lookAndFeel);
        UIManager.setLookAndFeel(lookAndFeel);
    }

    public static void runOnEventThread(final Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Wraps the message in a borderless two-cell table with the tip icon top-aligned on the left;
     * the message is inserted as-is, so it may contain HTML.
     */
    public static String withTipIcon(String message) {
        String tipIconHtml = SwingLafUtils.iconHtml(tipIcon);
        return "<table border=\"0\"><tr><td valign=top>" + tipIconHtml + "</td><td>" + message + "</td></tr></table>";
    }
}
