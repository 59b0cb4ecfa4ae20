package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ModalSupport;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.laf.LafInstaller;
import com.welneria.framework.gui.laf.LafSettings;
import com.welneria.framework.gui.laf.Theme;
import com.formdev.flatlaf.extras.FlatInspector;
import com.formdev.flatlaf.extras.FlatUIDefaultsInspector;
import com.install4j.api.Util;
import com.install4j.runtime.util.AlertLafHelper;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for displaying a {@link CommandLinkPanel}.
 * <p>
 * Auto-closes when a command button is clicked. An optional dialog-level Cancel button is shown when
 * {@code allowCancel} is enabled. Returns the selected button via {@link #showCommandDialog} or
 * {@link #showCommandDialogWithOptions}, or {@code null} if cancelled.
 */
public class CommandLinkDialog extends BaseDialog {
    /** Name of the dialog-level Cancel button. */
    public static final String CANCEL_BUTTON_NAME = "cancel";

    /**
     * Weak so the checkbox can be collected once no dialog holds it; the selection is then
     * reported as unchecked.
     */
    private static WeakReference<JCheckBox> dontShowAgainBox;

    /**
     * Reads the checkbox of the most recently shown dialog; false if none was shown or it was
     * collected.
     */
    public static boolean isDontShowAgainChecked() {
        JCheckBox b = getDontShowAgainBox();
        return b != null && b.isSelected();
    }

    private static JCheckBox getDontShowAgainBox() {
        return dontShowAgainBox == null ? null : dontShowAgainBox.get();
    }

    private static JCheckBox getOrCreateDontShowAgainBox() {
        JCheckBox box = getDontShowAgainBox();
        if(box == null) {
            box = AlertLafHelper.alertFont(new JCheckBox(" " + Messages.get("command.link.dialog.do.not.show.again")));
            dontShowAgainBox = new WeakReference<>(box);
        }
        return box;
    }

    /**
     * Shows a command link dialog and returns the selected button.
     *
     * @param panel      the command link panel
     * @param window     parent window
     * @param dialogTitle dialog title
     * @param width      dialog width in pixels
     * @param allowCancel if true, shows a Cancel button, and a {@code null} selection (e.g. Escape) closes the dialog;
     *                    if false, a {@code null} selection is ignored
     * @return selected button, or {@code null} if cancelled or closed
     */
    public static CommandLinkButton showCommandDialog(CommandLinkPanel panel, Window window, String dialogTitle, int width, boolean allowCancel) {
        return showCommandDialogWithOptions(panel, window, dialogTitle, width, allowCancel, false);
    }

    /**
     * Shows a command link dialog with additional options such as a "do not show again" checkbox.
     *
     * @param panel             the command link panel
     * @param window            parent window
     * @param dialogTitle       dialog title
     * @param width             dialog width in pixels
     * @param allowCancel       if true, shows a Cancel button
     * @param showDontShowAgain if true, shows a "do not show again" checkbox
     * @return selected button, or {@code null} if cancelled or closed
     */
    public static CommandLinkButton showCommandDialogWithOptions(CommandLinkPanel panel, Window window, String dialogTitle, int width, boolean allowCancel, boolean showDontShowAgain) {
        CommandLinkDialog dialog = new CommandLinkDialog(window);
        dialog.initDialog(dialogTitle, panel, width, allowCancel, showDontShowAgain);
        // Blocks here because the dialog is modal; dispose runs only after setVisible(false) from
        // a selection or cancel.
        dialog.setVisible(true);
        dialog.dispose();
        return dialog.result;
    }

    private int width;

    private CommandLinkDialog(Window window) {
        super(window);
    }

    @Override
    protected int getDialogWidth() {
        return width;
    }

    @Override
    protected int getDialogHeight() {
        // -1 lets the height come from the content instead of a fixed value.
        return -1;
    }

    private CommandLinkButton result;

    @Override
    protected Color getBackgroundColor() {
        return ModalSupport.panelColor();
    }

    private void initDialog(String dialogTitle, CommandLinkPanel panel, int width, boolean allowCancel, boolean showDontShowAgain) {
        this.width = width;
        setTitle(dialogTitle);
        setModal(true);

        // A null selection comes from Escape; without a cancel option it is ignored so the dialog
        // cannot be dismissed that way.
        panel.onSelect(item -> {
            if (item != null || allowCancel) {
                result = item;
                setVisible(false);
            }
        });

        boolean hasFooterRow = allowCancel || showDontShowAgain;
        // With a footer, unrelated gaps surround the footer row; otherwise a single row holds the
        // panel.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]" + (hasFooterRow ? "unrel[]unrel" : ""))) {
            @Override
            protected void processKeyEvent(KeyEvent e) {
                // forward keys to the panel
                panel.dispatchEvent(e);
            }
        };
        contentPanel.setFocusable(true);
        contentPanel.add(panel, "growx, w " + width);

        if (hasFooterRow) {
            AlertLafHelper.applyBottomSeparator(panel);

            if(showDontShowAgain) {
                addDontShowAgainCheckBox(contentPanel);
            }

            if (allowCancel) {
                addCancelButton(contentPanel);
            }
        }

        setContentPane(contentPanel);
        // Computed twice because the first pass sizes components whose wrapped heights change the
        // second result.
        setBounds(computeBounds());
        setBounds(computeBounds());
        // On Linux bounds are recomputed once more after pending events, when final sizes are
        // known.
        if(Util.isLinux()) {
            SwingUtilities.invokeLater(() -> {
                setBounds(computeBounds());
            });
        }
    }

    private void addDontShowAgainCheckBox(JPanel footerPanel) {
        JCheckBox dontShowAgain = getOrCreateDontShowAgainBox();
        // The box may be reused from an earlier dialog, so it is reset to unchecked each time.
        dontShowAgain.setSelected(false);
        footerPanel.add(dontShowAgain, "gapleft unrel, align left, split");
    }

    private void addCancelButton(JPanel contentPanel) {
        // The close listener is only added with a cancel option, so closing the window only clears
        // the result here.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        JButton cancelButton = AlertLafHelper.alertFont(new JButton(Messages.get("cancel.action")));
        cancelButton.setName(CANCEL_BUTTON_NAME);
        cancelButton.addActionListener(e -> closeDialog());
        contentPanel.add(cancelButton, "gapleft push, gapright unrel");
    }

    private void closeDialog() {
        result = null;
        setVisible(false);
    }

    /**
     * Visual demo: shows three command dialogs (single-choice, option-selection, profiling).
     * Each dialog captures its selection and prints it to stdout.
     */
    public static void main(String[] args) throws Exception {
        EventQueue.invokeLater(() -> {
            LafInstaller.apply(new LafSettings(Theme.LIGHT), false);
            FlatInspector.install("ctrl alt shift X");
            FlatUIDefaultsInspector.install("ctrl alt shift Y");

            showSingleChoiceDemo();

            showOptionSelectionDemo();

            showProfilingDemo();
        });
    }

    private static void showSingleChoiceDemo() {
        CommandLinkButton selected = showCommandDialogWithOptions(
                new CommandLinkPanel(Arrays.asList(
                    new CommandLinkButton(WindowChoice.NEW_WINDOW).setDefaultSelected(true),
                    new CommandLinkButton(WindowChoice.THIS_WINDOW).setDescription("If you select this option, the current snapshot will be closed.")))
                        .setTitle("The Current Window Is In Use")
                        .setSubtitle("How do you wish to proceed?"),
                null, "Make a choice", 400, true, false);
        System.out.println("selected button : " + selected);
    }

    private static void showOptionSelectionDemo() {
        CommandLinkButton selected = showCommandDialogWithOptions(
                new CommandLinkPanel(Arrays.asList(
                    new CommandLinkButton("This is option 1")
                            .setDescription("If you want to select option 1, click this button<p>Otherwise just <b>ignore</b> it</p>"),
                        new CommandLinkButton("This is option 2"),
                        new CommandLinkButton("I am option 3")
                            .setDescription("If you want to select option 3, click this button")
                            .setDefaultSelected(true)
                ))
                .setTitle("Option Selection")
                .setSubtitle("Select one of the below options"),
                null, "Make a choice", 400, true, true);
        System.out.println("selected button : " + selected);
    }

    private static void showProfilingDemo() {
        CommandLinkButton selected = showCommandDialogWithOptions(
                new CommandLinkPanel(Arrays.asList(
                        new CommandLinkButton("Apply now")
                            .setDescription("Previously recorded profiling data and heap dumps will be lost.<p><small>Depending on the number of instrumented classes, this can take some time. Also, due to issues with the garbage collector, the operation may fail if a large number of classes have to be modified.</small></p>")
                            .setValue(YesNo.YES)
                            .setDefaultSelected(true),
                        new CommandLinkButton("Apply later")
                            .setDescription("The new profiling settings will be applied when you start this session the next time.")
                            .setValue(YesNo.NO)))
                        .setTitle("Profiling Settings Have Changed")
                        .setSubtitle("When should the profiling settings be applied?"),
                null, "Make a choice", 400, true, true);
        System.out.println("selected button : " + selected);
    }
}
