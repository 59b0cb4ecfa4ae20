package com.sylanex.widgets;

import com.sylanex.app.AppContext;
import com.sylanex.app.config.Flags;

import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Enhanced replacement for <code>JOptionPane</code> dialogs that provides new message boxes
 * with "Don't show this again" option and option dialogs driven by enumerated constants.
 **/
public class OptionDialogs extends JOptionPane {
    /**
     * Static state, shared by every dialog in the application and not thread-confined.
     */
    private static boolean forcedAnswerSet = false;
    private static boolean forcedAnswer = false;
    private static JCheckBox dontShowAgainBox;


    ///////////////////////////////////////////////////////////////////////////////
    // Forced answer methods
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Checks whether there is a forced answer that should be used instead of the checkbox state.
     * @return <code>true</code> iff. {@link #setForcedAnswerSet(boolean)} was called with <code>true</code>.
     */
    public static boolean isForcedAnswerSet() {
        return forcedAnswerSet;
    }

    /**
     * Defines whether a forced answer should be used.
     * Warning: Always reset to <code>false</code> by the dialog.
     */
    public static void setForcedAnswerSet(boolean forcedAnswerSet) {
        OptionDialogs.forcedAnswerSet = forcedAnswerSet;
    }

    /**
     * Gets the forced answer that should be used when {@link #isForcedAnswerSet()} is <code>true</code>.
     * @return The forced answer.
     */
    public static boolean getForcedAnswer() {
        return forcedAnswer;
    }

    /**
     * Defines a forced answer that should be used when {@link #isForcedAnswerSet()} is <code>true</code>.
     * @param forcedAnswer The forced answer.
     */
    public static void setForcedAnswer(boolean forcedAnswer) {
        OptionDialogs.forcedAnswer = forcedAnswer;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Message-only dialogs
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Displays a notification window with a custom title and icon type.
     * See {@link JOptionPane#showMessageDialog(java.awt.Component, Object, String, int, javax.swing.Icon)}.
     * @param parentComponent The parent component of the dialog.
     * @param message The label or text to be displayed in the dialog.
     * @param title The main label that is displayed in the dialog.
     * @param messageType The type of message to be displayed: 
     *                    {@link JOptionPane#ERROR_MESSAGE},
     *                    {@link JOptionPane#INFORMATION_MESSAGE},
     *                    {@link JOptionPane#WARNING_MESSAGE},
     *                    {@link JOptionPane#QUESTION_MESSAGE},
     *                    {@link JOptionPane#PLAIN_MESSAGE}.
     * @param initialValue The Icon to use in the dialog to the left of the text.
     */
    public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType, Icon initialValue) {
        showMessageDialogWithOptOut(parentComponent, message, title, messageType, initialValue, false);
    }

    /**
     * Displays a message dialog with a custom title and icon type that can
     * provide an optional "Don't show this again" checkbox.
     * @param parentComponent
     * @param message
     * @param title
     * @param messageType
     * @param initialValue
     * @param addDontShowAgainBox
     */
    public static void showMessageDialogWithOptOut(Component parentComponent, Object message, String title, int messageType, Icon initialValue, boolean addDontShowAgainBox) {
        showDialog(parentComponent, message, title, JOptionPane.DEFAULT_OPTION, messageType, initialValue, null, null, addDontShowAgainBox);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Option-selection dialogs.
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Displays a selection dialog from a palette of options. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, javax.swing.Icon, Object[], Object)}
     * @param parentComponent the parent {@code Component} for the dialog
     * @param message the {@code Object} to display
     * @param title   the title string for the dialog
     * @param optionType an int designating the options available on the dialog:
     *                   {@link JOptionPane#YES_NO_OPTION},
     *                   {@link JOptionPane#YES_NO_CANCEL_OPTION},
     *                   or {@link JOptionPane#OK_CANCEL_OPTION}
     * @param messageType an int designating the message type:
     *                    {@link JOptionPane#ERROR_MESSAGE},
     *                    {@link JOptionPane#INFORMATION_MESSAGE},
     *                    {@link JOptionPane#WARNING_MESSAGE},
     *                    {@link JOptionPane#QUESTION_MESSAGE},
     *                    or {@link JOptionPane#PLAIN_MESSAGE}
     * @param icon the icon to display in the dialog
     * @param options an array of objects indicating the possible choices the user can make;
     *                if the objects are components, they are rendered properly;
     *                non-{@code String} objects are rendered using their {@code toString} methods;
     *                if this parameter is {@code null}, the options are determined by the Look and Feel
     * @param initialValue the object that represents the default selection for the dialog; only meaningful if {@code options} is used;
     *                     can be {@code null}
     * @return an integer indicating the option selected by the user
     */
    public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
        return showDialog(parentComponent, message, title, optionType, messageType, icon, options, initialValue, false);
    }

    /**
     * Shows a selection dialog for the given enumerated constants.
     * @param parentComponent parent component
     * @param message the JOptionPane message pane
     * @param title the dialog box title
     * @param optionType an int designating the options available on the dialog:
     * @param messageType an int designating the message type:
     *                    {@link JOptionPane#ERROR_MESSAGE},
     *                    {@link JOptionPane#INFORMATION_MESSAGE},
     *                    {@link JOptionPane#WARNING_MESSAGE},
     *                    {@link JOptionPane#QUESTION_MESSAGE},
     *                    or {@link JOptionPane#PLAIN_MESSAGE}
     * @param initialValue the object that represents the default selection for the dialog;
     *                     its enum type provides the options
     * @param errorValue Value returned if the dialog is closed without a selection.
     * @param addDontShowAgainBox When true, adds a "Don't show this again" checkbox.
     * @return selected enumerated constant or <code>errorValue</code> if closed without a selection.
     */
    public static <E extends Enum<E>> E showEnumDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, E initialValue, E errorValue, boolean addDontShowAgainBox) {
        // Use the enum constants as the dialog options.
        Enum<?> values[] = (Enum<?>[]) initialValue.getClass().getEnumConstants();
        int answer = showDialog(parentComponent, message, title, optionType, messageType, icon, values, initialValue, addDontShowAgainBox);

        // If no option was chosen...
        if ( answer == -1 ) return errorValue;

        // Obtain answer using enum constant index.
        return (E)values[answer];
    }

    /**
     * Displays a selection dialog from a palette of options.
     * In addition to {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, javax.swing.Icon, Object[], Object)},
     * an optional "Don't show this again" checkbox may be displayed (just like {@link #showMessageDialogWithOptOut(java.awt.Component, Object, String, int, javax.swing.Icon, boolean)}.
     * @param parentComponent the parent {@code Component} for the dialog
     * @param message the {@code Object} to display
     * @param title   the title string for the dialog
     * @param optionType an int designating the options available on the dialog:
     *                   {@link JOptionPane#YES_NO_OPTION},
     *                   {@link JOptionPane#YES_NO_CANCEL_OPTION},
     *                   or {@link JOptionPane#OK_CANCEL_OPTION}
     * @param messageType an int designating the message type:
     *                    {@link JOptionPane#ERROR_MESSAGE},
     *                    {@link JOptionPane#INFORMATION_MESSAGE},
     *                    {@link JOptionPane#WARNING_MESSAGE},
     *                    {@link JOptionPane#QUESTION_MESSAGE},
     *                    or {@link JOptionPane#PLAIN_MESSAGE}
     * @param icon the icon to display in the dialog
     * @param options an array of objects indicating the possible choices the user can make;
     *                if the objects are components, they are rendered properly;
     *                non-{@code String} objects are rendered using their {@code toString} methods;
     *                if this parameter is {@code null}, the options are determined by the Look and Feel
     * @param initialValue the object that represents the default selection for the dialog; only meaningful if {@code options} is used;
     *                     can be {@code null}
     * @param addDontShowAgainBox When true, adds a "Don't show this again" checkbox.
     * @return an integer indicating the option selected by the user
     */
    public static int showDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, boolean addDontShowAgainBox) {
        // Cleared before showing, so a forced answer applies only to isDontShowAgainChecked calls
        // made before the next dialog.
        forcedAnswerSet = false;    // Always reset that when an answer was forced.
        Window parent = getParentWindow(parentComponent);
        if ( addDontShowAgainBox ) {
            // Passing an array makes JOptionPane stack the message and the checkbox vertically.
            message = new Object [] {message, createDontShowAgainBox()};
        }

        // Build the option pane directly so we can change its dialog's background color
        // and set the initial selection as well.
        JOptionPane optionPane = new JOptionPane(
                message, messageType, optionType, icon, options, initialValue);
        
        // Repeated after construction; selectInitialValue below then gives that option keyboard
        // focus.
        optionPane.setInitialValue(initialValue);
        JDialog dialog = optionPane.createDialog(parent, title);
        dialog.setBackground(UIManager.getColor("control"));

        // Add padding at the dialog's bottom when required.
        if ( Flags.needsDialogBottomInset() ) {
            ((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }

        dialog.pack();
        // Must follow pack, since focus can only move once the components are laid out.
        optionPane.selectInitialValue();
        // The dialog is modal, so this blocks until the user answers or closes it.
        dialog.setVisible(true);
        // The temporary owner frame is disposed as soon as the modal dialog returns.
        disposeIfTemporary(parent);
        
        Object answer = optionPane.getValue();
        // If no value is set, the dialog was closed without an answer...
        if ( answer == null ) return JOptionPane.CLOSED_OPTION;

        // If options are message-oriented, aka message boxes..
        if ( options == null ) {
            // With default options the pane stores the chosen button as an Integer such as
            // YES_OPTION.
            if ( answer instanceof Integer ) {
                return (Integer)answer;
            } else {
                return JOptionPane.CLOSED_OPTION;
            }
        }

        // Map the chosen option to its index.
        int idx, len = options.length;
        for ( idx = 0; idx < len; ++idx ) {
            // Uses equals, so options must be non-null; the first equal option wins when
            // duplicates exist.
            if ( options[idx].equals(answer) ) {
                return idx;
            }
        }

        // No answer found?
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * @param parentComponent Parent component or <code>null</code>
     * @return Window containing the component, a temporary owner frame, or <code>null</code>.
     */
    public static Window getParentWindow(Component parentComponent) {
        // Without a parent component, a temporary frame may be used as the owner.
        Window owner = null;
        if ( parentComponent == null && Flags.useHiddenDialogOwner() ) {
            // A new visible undecorated frame is created per call; the caller must pass it to
            // disposeIfTemporary.
            owner = new HiddenOwnerFrame();
        } else if ( parentComponent instanceof Window ) {
            owner = (Window)parentComponent;
        } else if ( parentComponent != null ) {
            // May return null when the component is not yet in any window.
            owner = (Window)SwingUtilities.getAncestorOfClass(Window.class, parentComponent);
        }        

        // If owner is FROM THIS APPLICATION...
        if ( owner instanceof BaseFrame ) {
            // Side effect: OwnedDialog records this frame as its owner.
            OwnedDialog.setOwnerFrame( (BaseFrame)owner );
        }

        return owner;
    }

    public static void disposeIfTemporary(Window parent) {
        // If using fake frame...
        if ( parent instanceof HiddenOwnerFrame ) {
            // Allow it to be garbage collected.
            parent.dispose();
        }
    }

    public static boolean isDontShowAgainChecked() {
        // If answer was forced rather than provided via notification dialog...
        if ( forcedAnswerSet ) {
            return forcedAnswer;

        } else  {
            // Return checkbox state.
            return dontShowAgainBox != null && dontShowAgainBox.isSelected();
        }
    }    

    private static JCheckBox createDontShowAgainBox() {
        dontShowAgainBox = new JCheckBox("Don't show this dialog again");
        dontShowAgainBox.setFont(UIManager.getFont("OptionPane.font"));
        dontShowAgainBox.setSelected(false);
        dontShowAgainBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return dontShowAgainBox;
    }

    public static void resetDontShowAgain() {
        dontShowAgainBox = null;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Temporary undecorated frame used as the owner of a modal dialog.
     */
    private static class HiddenOwnerFrame extends JFrame {
        private HiddenOwnerFrame() {
            super( AppContext.getInstance().getAppName() );
            setUndecorated(true);
            setVisible(true);
            // Centered on screen so the dialog it owns opens near the middle of the screen.
            setLocationRelativeTo(null);

            ScreenUtils.applyWindowSettings( AppContext.getInstance().getWindowSettings(), this );
        }
    }
}
