// Stand-in for the installer runtime's com.install4j.runtime.alert.Alert (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * A message dialog with buttons, configured step by step and shown with {@link #show()}. Without
 * buttons it has an OK button. Closing the dialog chooses the cancel button. Without a display
 * the message goes to standard error and the cancel button (or else the default one) is chosen.
 *
 * @param <T> the type of the buttons' values
 */
public class Alert<T> {

    private Component parent;
    private String applicationName;
    private String title;
    private String mainMessage;
    private String contentMessage;
    private AlertType alertType = AlertType.INFORMATION;
    private final List<T> buttons = new ArrayList<>();
    private T defaultButton;
    private T cancelButton;
    private boolean suppressionShown;
    private boolean mainMessageRedundant;
    private boolean useSecondaryLoop = true;

    protected Alert() {
    }

    public static Alert<Object> create(Component parent, String applicationName, String title, String message) {
        Alert<Object> alert = new Alert<>();
        alert.parent = parent;
        alert.applicationName = applicationName;
        alert.title = title;
        alert.mainMessage = title;
        alert.contentMessage = message;
        return alert;
    }

    /**
     * Keeps single line breaks of a plain text message by turning them into paragraph breaks, so
     * that they survive when the text is reflowed.
     */
    public static String conserveSingleLineBreaks(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r\n", "\n").replaceAll("(?<!\n)\n(?!\n)", "\n\n");
    }

    public Alert<T> parent(Component parent) {
        this.parent = parent;
        return this;
    }

    public Alert<T> title(String title) {
        this.title = title;
        return this;
    }

    public Alert<T> mainMessage(String mainMessage) {
        this.mainMessage = mainMessage;
        return this;
    }

    public Alert<T> contentMessage(String contentMessage) {
        this.contentMessage = contentMessage;
        return this;
    }

    /**
     * Whether the main message only repeats the title, so that it is not shown a second time.
     */
    public Alert<T> mainMessageRedundant(boolean mainMessageRedundant) {
        this.mainMessageRedundant = mainMessageRedundant;
        return this;
    }

    public Alert<T> alertType(AlertType alertType) {
        this.alertType = alertType == null ? AlertType.INFORMATION : alertType;
        return this;
    }

    @SafeVarargs
    public final Alert<T> addButtons(T... buttons) {
        for (T button : buttons) {
            this.buttons.add(button);
        }
        return this;
    }

    /**
     * Adds a button for each constant of the given constant's enum type.
     */
    @SuppressWarnings("unchecked")
    public Alert<T> addEnumButtons(Enum<?> anyConstant) {
        for (Object constant : anyConstant.getDeclaringClass().getEnumConstants()) {
            buttons.add((T) constant);
        }
        return this;
    }

    public Alert<T> defaultButton(T defaultButton) {
        this.defaultButton = defaultButton;
        return this;
    }

    public Alert<T> cancelButton(T cancelButton) {
        this.cancelButton = cancelButton;
        return this;
    }

    /**
     * Whether a "do not show again" box is shown.
     */
    public Alert<T> suppressionShown(boolean suppressionShown) {
        this.suppressionShown = suppressionShown;
        return this;
    }

    /**
     * Whether the dialog may wait in a secondary event loop; the Swing dialog always runs modally,
     * so this makes no difference here.
     */
    public Alert<T> useSecondaryLoop(boolean useSecondaryLoop) {
        this.useSecondaryLoop = useSecondaryLoop;
        return this;
    }

    /**
     * Loads the classes the dialog needs ahead of time, so that it can still be shown when memory
     * runs out.
     */
    public void initDependencies() {
        JOptionPane.getRootFrame();
        new JCheckBox();
        new JOptionPane();
    }

    public AlertResult<T> show() {
        String message = mainMessageRedundant || mainMessage == null || mainMessage.equals(contentMessage)
                ? contentMessage
                : contentMessage == null ? mainMessage : mainMessage + "\n\n" + contentMessage;
        List<T> options = buttons;
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println((title != null ? title + ": " : "") + message);
            T chosen = cancelButton != null ? cancelButton : defaultButton;
            return new AlertResult<>(options.indexOf(chosen), chosen, false);
        }
        JCheckBox suppression = suppressionShown ? new JCheckBox(AlertOptionPane.getDontShowAgainMessage()) : null;
        Object content = suppression == null ? message : new Object[] {message, suppression};
        String dialogTitle = title != null ? title : applicationName;
        Window owner = parent == null ? null : parent instanceof Window window ? window : javax.swing.SwingUtilities.getWindowAncestor(parent);
        Component dialogParent = owner != null ? owner : parent;
        int index;
        if (options.isEmpty()) {
            JOptionPane.showMessageDialog(dialogParent, content, dialogTitle, alertType.getMessageType());
            index = -1;
        } else {
            Object[] labels = options.toArray();
            index = JOptionPane.showOptionDialog(dialogParent, content, dialogTitle, JOptionPane.DEFAULT_OPTION,
                    alertType.getMessageType(), null, labels, defaultButton);
        }
        T chosen;
        if (index >= 0 && index < options.size()) {
            chosen = options.get(index);
        } else {
            chosen = cancelButton != null ? cancelButton : defaultButton;
            index = options.indexOf(chosen);
        }
        return new AlertResult<>(index, chosen, suppression != null && suppression.isSelected());
    }
}
