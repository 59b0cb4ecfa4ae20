package com.zendeno.frontend;

import com.zendeno.settings.ProfilerConfig;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;
import com.welneria.framework.gui.AdaptiveIcon;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.settings3.Feature;

import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Icons of the frontend's image folder and the message and confirmation dialogs of the settings
 * panels. Works without the running application: a dialog's parent is the window of the given
 * component, and "do not show again" choices are kept in the message flags of the settings.
 */
public class DialogUtil {

    private static final String APPLICATION_NAME = "ZendeNo";
    private static final Map<String, Icon> iconCache = new HashMap<>();

    private DialogUtil() {
    }

    /**
     * Connects components to help topics.
     */
    public static SwingLafUtils.HelpHandler getHelpSupport() {
        return SwingLafUtils.getHelpHandler();
    }

    /**
     * Loads an image of com/zendeno/frontend/images. Returns null if the image cannot be found; a
     * failed name is not cached.
     */
    public static synchronized Icon loadIcon(String fileName) {
        Icon icon = iconCache.get(fileName);
        if (icon == null) {
            icon = AdaptiveIcon.createIcon(fileName, name -> DialogUtil.class.getResource("images/" + name));
            if (icon != null) {
                iconCache.put(fileName, icon);
            } else {
                System.err.println("Could not load image: " + fileName);
            }
        }
        return icon;
    }

    public static Icon getIcon(String fileName) {
        return loadIcon(fileName);
    }

    public static void showMessage(Component parent, String title, String message, int messageType) {
        showMessage(parent, title, message, messageType, null);
    }

    /**
     * With a feature, the dialog offers "do not show again"; once that is chosen the message is no
     * longer shown.
     */
    public static void showMessage(Component parent, String title, String message, int messageType, Feature feature) {
        if (isSuppressed(feature)) {
            return;
        }
        AlertResult<Object> result = Alert.create(windowOf(parent), APPLICATION_NAME, title, message)
                .alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION))
                .suppressionShown(feature != null)
                .show();
        applySuppression(result.isSuppressionSelected(), feature);
    }

    public static void showSuppressibleMessage(Component parent, String title, String message, int messageType, Feature feature) {
        showMessage(parent, title, message, messageType, feature);
    }

    public static void showAlert(Component parent, String title, String message, int messageType) {
        showMessage(parent, title, message, messageType);
    }

    public static void showDialog(Component parent, String title, String message, int messageType) {
        showMessage(parent, title, message, messageType);
    }

    public static void showInfo(Component parent, String title, String message) {
        showMessage(parent, title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the index of the chosen option. The first option is the default button and the last
     * one the cancel button.
     */
    public static int showOptionDialog(Component parent, String title, String message, String[] options, int messageType) {
        return Alert.create(windowOf(parent), APPLICATION_NAME, title, message)
                .addButtons((Object[])options)
                .defaultButton(options[0])
                .cancelButton(options[options.length - 1])
                .alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION))
                .show()
                .getSelectedIndex();
    }

    /**
     * Shows the two answers as buttons: the first is the default button, the second the cancel
     * button. Returns the chosen answer.
     */
    public static <E extends Enum<E>> E showOptionDialog(Component parent, String title, String message, E defaultValue, E cancelValue, int messageType) {
        return confirm(parent, title, message, defaultValue, cancelValue, messageType, null);
    }

    /**
     * Shows every constant of the answer's enum as a button, the given answer as the default
     * button. Returns the chosen constant; closing the dialog answers with the cancel value.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E showEnumDialog(Component parent, String title, String message, E enumValue, E cancelValue, int messageType) {
        AlertResult<Object> result = Alert.create(windowOf(parent), APPLICATION_NAME, title, message)
                .addEnumButtons(enumValue)
                .defaultButton(enumValue)
                .cancelButton(cancelValue)
                .alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION))
                .show();
        Object selected = result.getSelectedButton();
        return selected == null ? cancelValue : (E)selected;
    }

    public static <E extends Enum<E>> E showConfirmDialog(Component parent, String title, String message, E defaultValue, E cancelValue, int messageType) {
        return confirm(parent, title, message, defaultValue, cancelValue, messageType, null);
    }

    public static <E extends Enum<E>> E confirm(Component parent, String title, String message, E defaultValue, E cancelValue) {
        return confirm(parent, title, message, defaultValue, cancelValue, JOptionPane.QUESTION_MESSAGE, null);
    }

    public static <E extends Enum<E>> E confirm(Component parent, String title, String message, E defaultValue, E cancelValue, int messageType) {
        return confirm(parent, title, message, defaultValue, cancelValue, messageType, null);
    }

    /**
     * Once the user has chosen "do not show again" for the feature, the default answer is returned
     * without asking.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E confirm(Component parent, String title, String message, E defaultValue, E cancelValue, int messageType, Feature feature) {
        if (isSuppressed(feature)) {
            return defaultValue;
        }
        AlertResult<Object> result = Alert.create(windowOf(parent), APPLICATION_NAME, title, message)
                .addButtons(defaultValue, cancelValue)
                .defaultButton(defaultValue)
                .cancelButton(cancelValue)
                .alertType(AlertType.fromOptionType(messageType, AlertType.QUESTION))
                .suppressionShown(feature != null)
                .show();
        applySuppression(result.isSuppressionSelected(), feature);
        Object selected = result.getSelectedButton();
        return selected == null ? cancelValue : (E)selected;
    }

    private static boolean isSuppressed(Feature feature) {
        return feature != null && !ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(feature).isShown();
    }

    private static void applySuppression(boolean suppressionSelected, Feature feature) {
        if (feature != null && suppressionSelected) {
            ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(feature).setShown(false);
            ProfilerConfig.getInstance().saveAsync();
        }
    }

    private static Component windowOf(Component parent) {
        if (parent == null || parent instanceof Window) {
            return parent;
        }
        Window window = SwingUtilities.getWindowAncestor(parent);
        return window != null ? window : parent;
    }
}
