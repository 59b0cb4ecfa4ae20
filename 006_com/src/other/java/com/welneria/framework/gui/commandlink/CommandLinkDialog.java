package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * This class is the home of a dialog that contains command link groups.
 */
public class CommandLinkDialog extends AppDialog {
    /**
     * Shared by all dialogs, so the result reflects the most recently shown one.
     */
    private static JCheckBox dontShowAgain;

    private int width;
    CommandLinkButton result;

    /** @return whether the "Don't show this dialog again" check box was checked. */
    public static boolean isDontShowAgainSelected() {
        return dontShowAgain != null && dontShowAgain.isSelected();
    }

    /**
     * Shows a choice dialog.
     *
     * @param options              the options to choose from
     * @param parent               the parent frame/dialog
     * @param title                the dialog title
     * @param width                the dialog's width
     * @param allowCancel          whether to add a "cancel" button
     * @return selected option or null if the dialog was cancelled
     */
    public static CommandLinkButton showChoice(OptionPanel options, Window parent, String title, int width,
                                               boolean allowCancel) {
        return showChoiceWithOptions(options, parent, title, width, allowCancel, false);
    }

    /**
     * Shows a choice dialog.
     *
     * @param options              the options to choose from
     * @param parent               the parent frame/dialog
     * @param title                the dialog title
     * @param width                the dialog's width
     * @param allowCancel          whether to add a "cancel" button
     * @param showDontShowAgain    whether to add a "don't show again" checkbox
     * @return selected option or null if the dialog was cancelled
     */
    public static CommandLinkButton showChoiceWithOptions(OptionPanel options, Window parent, String title, int width,
                                                     boolean allowCancel, boolean showDontShowAgain) {
        // Any parent that is not an AppDialog, including null as in the demos, is cast to
        // AppFrame.
        CommandLinkDialog dialog;
        if (parent instanceof AppDialog) {
            dialog = new CommandLinkDialog((AppDialog)parent);
        } else {
            dialog = new CommandLinkDialog((AppFrame)parent);
        }

        dialog.configure(title, options, width, allowCancel, showDontShowAgain);
        // Modal, so this blocks until a choice, cancel or close hides the dialog.
        dialog.setVisible(true);
        dialog.dispose();
        // Still readable after dispose because result is a plain field.
        return dialog.result;
    }

    private CommandLinkDialog(AppFrame parent) {
        super(parent);
    }

    private CommandLinkDialog(AppDialog parent) {
        super(parent);
    }

    @Override protected int getPreferredDialogWidth() {
        return width;
    }

    @Override protected int getPreferredDialogHeight() {
        // -1 is passed as the preferred height.
        return -1;
    }

    private void configure(String title, OptionPanel panel, int width, boolean allowCancel,
                           boolean showDontShowAgain) {
        this.width = width;
        setTitle(title);
        setModal(true);
        // With allowCancel false, Escape on the panel is ignored.
        panel.setListener(new DialogChoiceListener(this, allowCancel));

        boolean footer = allowCancel || showDontShowAgain;

        // Row constraints must match the rows added: option panel, then separator, check box and
        // cancel button as one split row.
        KeyForwardingPanel content = new KeyForwardingPanel(this, new MigLayout("insets 0, wrap", "[grow]",
                "[]" + (footer ? "0[]unrel[]unrel" : "")), panel);
        content.setFocusable(true);
        content.add(panel, "growx, w " + width);

        if (footer) {
            content.add(new JSeparator(JSeparator.HORIZONTAL), "growx");
            if (showDontShowAgain) {
                addDontShowAgain(content);
            }
            if (allowCancel) {
                addCancelButton(content);
            }
        }
        setContentPane(content);

        // Bounds are applied twice on purpose
        setBounds(getDefaultBounds());
        setBounds(getDefaultBounds());
    }

    private void addDontShowAgain(JPanel content) {
        // Created once and reused across dialogs.
        if (dontShowAgain == null) {
            dontShowAgain = new JCheckBox("Don't show this dialog again");
        }
        // Always clear selection
        dontShowAgain.setSelected(false);
        content.add(dontShowAgain, "gapleft unrel, align left, split");
    }

    private void addCancelButton(JPanel content) {
        // Only with a cancel button does closing the window count as a cancel through closeDialog.
        addWindowListener(new DialogWindowCloser(this));

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new CancelListener(this));
        content.add(cancel, "gapleft push, gapright unrel");
    }

    final void closeDialog() {
        // Cleared so cancelling reports null even if a choice was stored earlier.
        result = null;
        setVisible(false);
    }

    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        EventQueue.invokeLater(new DemoRunner());
    }

    static void showDemoSelection() {
        // Example of how to use a command link dialog for selecting an option
        CommandLinkButton selected = CommandLinkDialog.showChoiceWithOptions(new OptionPanel(Arrays.asList(
                new CommandLinkButton(WindowChoice.NEW_WINDOW).setDefaultChoice(true),
                new CommandLinkButton(WindowChoice.THIS_WINDOW).
                        setDescription("If you select this option, the current snapshot will be closed."))).
                setTitle("The Current Window Is In Use").setMessage("How do you wish to proceed?"),
                null, "Make a choice", 400, true, false);
        System.out.println("selected button : " + selected);
    }

    static void showDemoOptions() {
        // Example of how to use a command link dialog for selecting an option
        CommandLinkButton selected = CommandLinkDialog.showChoiceWithOptions(new OptionPanel(Arrays.asList(
                new CommandLinkButton("This is option 1").
                    setDescription("If you want to select option 1, click this button<br><br>Otherwise just <b>ignore</b> it"),
                new CommandLinkButton("This is option 2"),
                new CommandLinkButton("I am option 3").
                        setDescription("If you want to select option 3, click this button").setDefaultChoice(true))).
                setTitle("Option Selection").setMessage("Select one of the below options"),
                null, "Make a choice", 400, true, true);
        System.out.println("selected button : " + selected);
    }

    static void showDemoProfiling() {
        // Example of how to use a command link dialog for selecting an option
        CommandLinkButton selected = CommandLinkDialog.showChoiceWithOptions(new OptionPanel(Arrays.asList(
                new CommandLinkButton("Apply now").
                    setDescription("Previously recorded profiling data and heap dumps will be lost.<br><br>" +
                            "<small>Depending on the amount of instrumented classes, this can take some time. Also, " +
                            "due to issues with the garbage collector, the operation may fail if a large number " +
                            "of classes have to be modified.</small>").
                    setData(YesNo.YES).setDefaultChoice(true),
                new CommandLinkButton("Apply later").setDescription("The new profiling settings will be applied " +
                        "when you start this the session the next time.").setData(YesNo.NO))).setTitle("Profiling " +
                        "Settings Have Changed").setMessage("When should the profiling settings be applied?"),
                null, "Make a choice", 400, true, true);
        System.out.println("selected button : " + selected);
    }
}
