package com.zendeno.frontend;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.ImageResolver;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.zendeno.settings.HelpTopic;

/**
 * The GUI helpers of the profiler frontend: images from the frontend's image folder, message
 * and question dialogs (which the user may suppress for good where a help topic is given), help
 * keys, and tasks for the event dispatch thread. Without a screen, messages go to the standard
 * error stream and questions are answered with their default option.
 */
public final class FrontendUtil {

    private static final String IMAGES_FOLDER = "images";
    private static final int ICON_SIZE = 16;

    /**
     * The preferences node that records which messages the user does not want to see again.
     */
    private static final String HIDDEN_MESSAGES_NODE = "com/zendeno/frontend/hiddenMessages";

    /** Width of the command link dialogs. */
    private static final int COMMAND_LINK_WIDTH = 400;

    private static final Map<String, ImageIcon> imageCache = new ConcurrentHashMap<>();

    /**
     * An empty icon of the size of the small icons, for lining up texts with and without icon.
     */
    public static final ImageIcon spacerIcon = new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB));

    public static final ImageIcon icon16 = loadImage("zendeno_16.png");
    public static final ImageIcon defaultIcon = icon16;
    public static final ImageIcon tipIcon = loadImage("tip_16.png");

    /**
     * The browser store page of the JavaScript origin tracking extension.
     */
    public static final URL CHROME_EXTENSION_URL = toUrl("https://chrome.google.com/webstore/detail/zendeno-origin-tracker/mnicmpklpjkhohdbcdkflhochdfnmmbm");

    private static URL toUrl(String url) {
        try {
            return java.net.URI.create(url).toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    /**
     * The application icons of the windows, smallest first.
     */
    public static final List<Image> appImages = Collections.unmodifiableList(loadAppImages());

    private FrontendUtil() {
    }

    // ---- images

    /**
     * The image of the frontend's image folder. Missing art is a blank placeholder of the small
     * icon size.
     */
    public static ImageIcon loadImage(String fileName) {
        return imageCache.computeIfAbsent(fileName, name -> {
            URL url = FrontendUtil.class.getResource(IMAGES_FOLDER + "/" + name);
            if (url == null) {
                return new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB), name);
            }
            return new ImageIcon(url, url.toExternalForm());
        });
    }

    public static Icon loadIcon(String fileName) {
        return loadImage(fileName);
    }

    public static Icon getIcon(String fileName) {
        return loadImage(fileName);
    }

    private static List<Image> loadAppImages() {
        List<Image> images = new ArrayList<>();
        for (String name : new String[] {"zendeno_16.png", "zendeno_24@n.png", "zendeno_32@n.png", "zendeno_48@n.png", "zendeno_128@n.png"}) {
            images.add(loadImage(name).getImage());
        }
        return images;
    }

    /**
     * The message with the tip icon in front of it, as HTML.
     */
    public static String htmlWithIcon(String message) {
        return "<html>" + SwingLafUtils.iconHtml(tipIcon) + "&nbsp;" + message + "</html>";
    }

    // ---- messages

    public static void showMessage(Object owner, String message, int type) {
        showMessage(owner, message, type, null);
    }

    /**
     * Shows the message unless the user chose not to see the message of this help topic again;
     * with a topic, the dialog offers that choice.
     */
    public static void showMessage(Object owner, String message, int type, HelpTopic topic) {
        // The console tools print it, as FrontendApplication.reportError prints their errors.
        if (GraphicsEnvironment.isHeadless() || (FrontendApplication.getInstance() != null && FrontendApplication.getInstance().isConsoleMode())) {
            if (topic == null) {
                System.err.println(message);
            }
            return;
        }
        if (topic != null && isHidden(topic)) {
            return;
        }
        JCheckBox hideBox = topic != null ? new JCheckBox("Do not show this message again") : null;
        Object content = hideBox != null ? new Object[] {message, hideBox} : message;
        JOptionPane.showMessageDialog(parentOf(owner), content, titleOf(type), type);
        if (hideBox != null && hideBox.isSelected()) {
            setHidden(topic);
        }
    }

    public static void showMessageLater(Object owner, String message, int type) {
        SwingUtilities.invokeLater(() -> showMessage(owner, message, type));
    }

    public static void showMessageLater(Object owner, String message, int type, HelpTopic topic) {
        SwingUtilities.invokeLater(() -> showMessage(owner, message, type, topic));
    }

    /**
     * Tells the user that the frontend ran out of memory and how to give it more; the user has to
     * restart it.
     */
    public static void showOutOfMemoryError() {
        showMessage(null, "There has been an out of memory error. Please set an -Xmx value higher than the current "
                + getMaxHeapSize("value") + " in\n\n" + getVmOptionsFile().getAbsolutePath() + "\n\nand restart ZendeNo.",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Tells the user that an operation ran out of memory; the frontend goes on.
     */
    public static void showOutOfMemoryErrorNonFatal() {
        showMessage(null, "There has been an out of memory error. You can set an -Xmx value higher than the current "
                + getMaxHeapSize("value") + " in\n\n" + getVmOptionsFile().getAbsolutePath() + "\n\nand restart ZendeNo.",
                JOptionPane.WARNING_MESSAGE);
    }

    private static File getVmOptionsFile() {
        String userHome = System.getProperty("user.home");
        if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
            return new File(userHome, "Library/Preferences/zendeno.vmoptions");
        }
        return new File(userHome, ".zendeno10" + File.separator + "zendeno.vmoptions");
    }

    /**
     * The -Xmx option the frontend runs with, or the default text if there is none.
     */
    private static String getMaxHeapSize(String defaultValue) {
        String maxHeap = null;
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-Xmx")) {
                maxHeap = argument.substring(4);
            }
        }
        return maxHeap != null ? maxHeap : defaultValue;
    }

    // ---- questions

    /**
     * Asks the question with the constants of the default option's enum as the answers and
     * returns the chosen one; closing the dialog answers with the cancel option.
     */
    public static <E extends Enum<E>> E askEnumOption(Object owner, String message, E defaultOption, E cancelOption, int type) {
        return askEnumOption(owner, message, defaultOption, cancelOption, type, null);
    }

    /**
     * As {@link #askEnumOption(Object, String, Enum, Enum, int)}; with a help topic, the user can
     * choose not to be asked again, and then the default option is the answer from then on.
     */
    public static <E extends Enum<E>> E askEnumOption(Object owner, String message, E defaultOption, E cancelOption, int type, HelpTopic topic) {
        if (GraphicsEnvironment.isHeadless()) {
            return defaultOption;
        }
        if (topic != null && isHidden(topic)) {
            return defaultOption;
        }
        E[] options = defaultOption.getDeclaringClass().getEnumConstants();
        JCheckBox hideBox = topic != null ? new JCheckBox("Do not ask again") : null;
        Object content = hideBox != null ? new Object[] {message, hideBox} : message;
        int choice = JOptionPane.showOptionDialog(parentOf(owner), content, titleOf(type), JOptionPane.DEFAULT_OPTION, type,
                null, options, defaultOption);
        if (choice < 0) {
            return cancelOption;
        }
        if (hideBox != null && hideBox.isSelected() && options[choice] == defaultOption) {
            setHidden(topic);
        }
        return options[choice];
    }

    public static <E extends Enum<E>> E askOption2(Object owner, String message, E defaultOption, E cancelOption, int type, HelpTopic topic) {
        return askEnumOption(owner, message, defaultOption, cancelOption, type, topic);
    }

    public static <E extends Enum<E>> E showChoiceDialog(Object owner, String message, E defaultOption, E cancelOption, int type) {
        return askEnumOption(owner, message, defaultOption, cancelOption, type);
    }

    /**
     * Asks the question with the given answers and returns the index of the chosen one, -1 if
     * the dialog was closed. Without a screen the first answer is taken.
     */
    public static int askOption2(Object owner, String message, String[] options, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            return 0;
        }
        return JOptionPane.showOptionDialog(parentOf(owner), message, titleOf(type), JOptionPane.DEFAULT_OPTION, type,
                null, options, options.length > 0 ? options[0] : null);
    }

    /**
     * Shows the command links of the panel, below its title and message, and returns the data of
     * the chosen link, null if the dialog was cancelled. Without a screen the default choice is
     * taken.
     */
    public static Object showCommandLinkOptions(Object owner, OptionPanel panel, boolean allowCancel) {
        return showCommandLinkOptions(owner, panel, allowCancel, null);
    }

    /**
     * As {@link #showCommandLinkOptions(Object, OptionPanel, boolean)}; with a help topic, the user
     * can choose not to be asked again, and then the default choice is the answer from then on.
     */
    public static Object showCommandLinkOptions(Object owner, OptionPanel panel, boolean allowCancel, HelpTopic topic) {
        List<CommandLinkButton> links = new ArrayList<CommandLinkButton>();
        CommandLinkButton defaultChoice = null;
        for (Object option : panel.getOptions()) {
            CommandLinkButton link = (CommandLinkButton) option;
            links.add(link);
            if (defaultChoice == null && link.isDefaultChoice()) {
                defaultChoice = link;
            }
        }
        if (GraphicsEnvironment.isHeadless() || (topic != null && isHidden(topic))) {
            return defaultChoice != null ? defaultChoice.getData() : null;
        }
        CommandLinkPanel linkPanel = new CommandLinkPanel(links).withTitle(panel.getTitle()).withDescription(panel.getMessage());
        Window window = OptionDialogs.getOwnerWindow(parentOf(owner));
        // The "do not ask again" box is offered only with a help topic.
        CommandLinkButton choice = CommandLinkDialog.showCommandDialog(linkPanel, window, titleOf(JOptionPane.PLAIN_MESSAGE),
                COMMAND_LINK_WIDTH, allowCancel, topic != null);
        OptionDialogs.disposeOwnerWindow(window);
        if (choice == null) {
            return null;
        }
        if (topic != null && choice == defaultChoice && CommandLinkDialog.isDontShowAgainChecked()) {
            setHidden(topic);
        }
        return choice.getData();
    }

    // ---- help

    /**
     * F1 on the component, and a click if it is a button, shows the help topic; for a window, F1
     * anywhere in it.
     */
    public static void enableHelp(Object target, String helpKey) {
        if (target instanceof JComponent) {
            SwingLafUtils.getHelpHandler().setHelpText((JComponent) target, helpKey);
        } else if (target instanceof RootPaneContainer) {
            enableHelpKey(((RootPaneContainer) target).getRootPane(), helpKey);
        }
    }

    public static void enableButtonHelp(AbstractButton button, String helpKey) {
        enableHelp(button, helpKey);
    }

    /**
     * F1 in the window of the root pane shows the help topic.
     */
    public static void enableHelpKey(JRootPane rootPane, String helpKey) {
        SwingLafUtils.getHelpHandler().setDefaultButton(rootPane, helpKey);
    }

    public static void showHelp(String helpKey) {
        SwingLafUtils.getHelpHandler().showHelp(helpKey);
    }

    // ---- look and feel

    private static boolean lookAndFeelInitialized;

    /**
     * Sets up the look and feel once; later calls do nothing. With installLaf, the English
     * locale is used as well.
     */
    public static synchronized void initLookAndFeel(boolean installLaf) {
        if (lookAndFeelInitialized) {
            return;
        }
        lookAndFeelInitialized = true;
        if (installLaf) {
            java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        }
        SwingLafUtils.installLookAndFeel();
        SwingLafUtils.configurePlatformDefaults();
        // Exported HTML pages reference their images in this folder beside the page; they are
        // copied from the frontend's images.
        HtmlUtils.setResolver(new ImageResolver() {
            @Override
            public String getImageDirectory() {
                return "zendeno_images";
            }

            @Override
            public URL resolveUrl(String fileName) {
                return FrontendUtil.class.getResource(IMAGES_FOLDER + "/" + fileName);
            }
        });
    }

    // ---- threads

    /**
     * Runs the task later on the event dispatch thread; an exception of the task is reported on
     * the standard error stream and does not reach the event queue.
     */
    public static void invokeSafely(Runnable task) {
        SwingUtilities.invokeLater(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    // ---- helpers

    private static Component parentOf(Object owner) {
        return owner instanceof Component ? (Component) owner : null;
    }

    private static String titleOf(int type) {
        switch (type) {
        case JOptionPane.ERROR_MESSAGE:
            return "Error";
        case JOptionPane.WARNING_MESSAGE:
            return "Warning";
        case JOptionPane.QUESTION_MESSAGE:
            return "Question";
        default:
            return "ZendeNo";
        }
    }

    private static boolean isHidden(HelpTopic topic) {
        return Preferences.userRoot().node(HIDDEN_MESSAGES_NODE).getBoolean(topic.getKey(), false);
    }

    private static void setHidden(HelpTopic topic) {
        Preferences.userRoot().node(HIDDEN_MESSAGES_NODE).putBoolean(topic.getKey(), true);
    }
}
