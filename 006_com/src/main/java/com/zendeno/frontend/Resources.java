package com.zendeno.frontend;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The icons of the views and the alert and confirmation dialogs with a title and a message.
 * Icons come from the frontend's image folder (see {@link FrontendUtil#loadImage}). Without a
 * screen, messages go to the standard error stream and questions are answered with their
 * default option.
 */
public final class Resources {

    public static final Icon EMPTY_ICON = FrontendUtil.spacerIcon;
    public static final Icon ZOOM_ICON = getIcon("zoom_16.png");
    public static final Icon REMOVE_ICON = getIcon("remove_16.png");
    public static final Icon FILTER_ICON = getIcon("filter_16.png");
    public static final Icon SIGNATURE_TOOLTIPS_ICON = getIcon("signature_tooltips_16.png");
    public static final Icon LIVENESS_ICON = getIcon("liveness_16.png");
    public static final Icon TRACKING_BUTTON_ICON = getIcon("tracking_16.png");

    private Resources() {
    }

    // ---- icons

    public static ImageIcon getIcon(String fileName) {
        return FrontendUtil.loadImage(fileName);
    }

    public static ImageIcon loadIcon(String fileName) {
        return FrontendUtil.loadImage(fileName);
    }

    /**
     * The icon of the image file scaled to the size in pixels.
     */
    public static Icon loadSvgIcon(String fileName, int size) {
        ImageIcon icon = FrontendUtil.loadImage(fileName);
        if (icon.getIconWidth() == size && icon.getIconHeight() == size) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    // ---- messages

    /**
     * Shows the message under the title; a null message shows the title alone.
     */
    public static void showMessage(Object owner, String title, String message, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message != null ? title + ": " + message : title);
            return;
        }
        JOptionPane.showMessageDialog(parentOf(owner), message != null ? message : title, title, type);
    }

    public static void showMessageDialog(Object owner, String title, String message, int type) {
        showMessage(owner, title, message, type);
    }

    public static void showAlert(Object owner, String title, String message, int type) {
        showMessage(owner, title, message, type);
    }

    /**
     * Shows the alert of the given kind.
     */
    public static void showAlert(Object owner, String title, String message, int type, Object kind) {
        showMessage(owner, title, message, type);
    }

    // ---- questions

    /**
     * Asks the question with the constants of the default option's enum as the answers; true if
     * the default option was chosen.
     */
    public static <E extends Enum<E>> boolean showOptionDialog(Object owner, String title, String message, E defaultOption, E cancelOption, int type) {
        return ask(owner, title, message, defaultOption, cancelOption, type) == defaultOption;
    }

    public static <E extends Enum<E>> boolean showConfirmDialog(Object owner, String title, String message, E defaultOption, E cancelOption, int type) {
        return showOptionDialog(owner, title, message, defaultOption, cancelOption, type);
    }

    public static <E extends Enum<E>> boolean showConfirm(Object owner, String title, String message, E defaultOption, E cancelOption, int type) {
        return showOptionDialog(owner, title, message, defaultOption, cancelOption, type);
    }

    public static <E extends Enum<E>> boolean showConfirmation(Object owner, String title, String message, E defaultOption, E cancelOption, int type) {
        return showOptionDialog(owner, title, message, defaultOption, cancelOption, type);
    }

    /**
     * As {@link #showOptionDialog(Object, String, String, Enum, Enum, int)} for a question of the
     * given kind.
     */
    public static <E extends Enum<E>> boolean showSuppressibleConfirm(Object owner, String title, String message, E defaultOption, E cancelOption, int type, Object kind) {
        return showOptionDialog(owner, title, message, defaultOption, cancelOption, type);
    }

    /**
     * Asks the question with the given answers; returns the index of the chosen one, or -1 if the
     * dialog was closed. Without a screen the default answer is taken.
     */
    public static int showOptionDialog(Object owner, String title, String message, String[] options, int defaultIndex) {
        if (GraphicsEnvironment.isHeadless()) {
            return defaultIndex;
        }
        return JOptionPane.showOptionDialog(parentOf(owner), message != null ? message : title, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[defaultIndex]);
    }

    private static <E extends Enum<E>> E ask(Object owner, String title, String message, E defaultOption, E cancelOption, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            return defaultOption;
        }
        E[] options = defaultOption.getDeclaringClass().getEnumConstants();
        int choice = JOptionPane.showOptionDialog(parentOf(owner), message != null ? message : title, title, JOptionPane.DEFAULT_OPTION,
                type, null, options, defaultOption);
        return choice < 0 ? cancelOption : options[choice];
    }

    private static Component parentOf(Object owner) {
        return owner instanceof Component ? (Component) owner : null;
    }
}
