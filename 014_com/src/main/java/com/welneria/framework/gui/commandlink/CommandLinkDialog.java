/*
 * Modal dialog that wraps a CommandLinkPanel and returns the button the user picks.
 * showCommandDialog builds the dialog and registers a listener on the panel that records the
 * choice and hides the dialog. It then blocks in setVisible until that happens and returns the
 * recorded button after dispose. A null result means the dialog was cancelled through Escape, the
 * Cancel button or closing the window; non-cancelable dialogs ignore a null choice from the panel.
 * The optional "don't show again" check box is held in a static field shared by all dialogs, so
 * its state can be read after the dialog returns.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.install4j.api.Util;
import com.install4j.runtime.util.WindowsLafHelper;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class CommandLinkDialog extends BaseDialog {
	
	public static final String CANCEL_NAME = "cancel";

    /**
     * One check box is reused by every dialog, and addDontShowAgainCheckBox unchecks it each time.
     * So isDontShowAgainChecked reports only on the most recently shown dialog that offered it.
     */
    private static JCheckBox dontShowAgainBox;

    public static boolean isDontShowAgainChecked() {
        return dontShowAgainBox != null && dontShowAgainBox.isSelected();
    }

    public static CommandLinkButton showCommandDialog(CommandLinkPanel panel, Window owner, String title, int preferredWidth, boolean cancelable) {
        return showCommandDialog(panel, owner, title, preferredWidth, cancelable, false);
    }

    public static CommandLinkButton showCommandDialog(CommandLinkPanel panel, Window owner, String title, int preferredWidth, boolean cancelable, boolean dontShowAgain) {
        CommandLinkDialog cd = new CommandLinkDialog(owner);
        cd.initialize(title, panel, preferredWidth, cancelable, dontShowAgain);
        // The dialog is modal, so this call returns only after the listener, Cancel or the window
        // close hides it; selection is read afterwards.
        cd.setVisible(true);
        cd.dispose();
        return cd.selection;
    }

    private int preferredWidth;

    private CommandLinkButton selection;

    private CommandLinkDialog(Window parent) {
        super(parent);
    }

    @Override
    protected int getDefaultWidth() {
        // Set in initialize, so initialize must run before BaseDialog asks for the default width.
        return preferredWidth;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    private void initialize(String title, final CommandLinkPanel commandPanel, int preferredWidth, boolean cancelable, boolean dontShowAgain) {
        this.preferredWidth = preferredWidth;
        setTitle(title);
        setModal(true);
        // The panel passes null when Escape is pressed; for a non-cancelable dialog that null is
        // dropped and the dialog stays open.
        commandPanel.withListener((cb) -> {
            if (cb == null && !cancelable) {
                return;
            }
            selection = cb;
            CommandLinkDialog.this.setVisible(false);
        });
        // A second row is added below the commands only when it will hold the check box, the
        // Cancel button, or both.
        final boolean useButtonPanel = cancelable || dontShowAgain;
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]" + (useButtonPanel ? "unrel[]unrel" : ""))) {
            @Override
            protected void processKeyEvent(KeyEvent e) {
                // Key events reaching the wrapper are passed to the command panel, whose Enter and
                // Escape bindings then apply.
                commandPanel.dispatchEvent(e);
            }
        };
        buttonPanel.setFocusable(true);
        buttonPanel.add(commandPanel, "growx, w "+preferredWidth);
        if (useButtonPanel) {
            WindowsLafHelper.applyWindowsBottomSeparator(commandPanel);
            if (dontShowAgain) {
                // The check box uses "split", so a following Cancel button shares its row and is
                // pushed to the right edge.
                addDontShowAgainCheckBox(buttonPanel);
            }
            if (cancelable) {
            	addCancelButton(buttonPanel);
            }
        }
        setContentPane(buttonPanel);
        setBounds(computeBounds());
        setBounds(computeBounds());
        // On Linux the bounds are computed once more, after the events already queued on the event
        // thread have run.
        if (Util.isLinux()) {
            SwingUtilities.invokeLater(() -> setBounds(computeBounds()));
        }
    }

    private void addDontShowAgainCheckBox(JPanel buttonPanel) {
        if (dontShowAgainBox == null) {
            dontShowAgainBox = WindowsLafHelper.nativeWindowsFont(new JCheckBox(" Don't show this dialog again"));
        }
        dontShowAgainBox.setSelected(false);
        buttonPanel.add(dontShowAgainBox, "gapleft unrel, align left, split");
    }

    private void addCancelButton(JPanel buttonPanel) {
        // Closing the window through its frame is mapped to cancel only when the dialog is
        // cancelable.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWithoutSelection();
            }
        });
        JButton cancelButton = WindowsLafHelper.nativeWindowsFont(new JButton("Cancel"));
        cancelButton.setName(CANCEL_NAME);
        cancelButton.addActionListener((a) -> closeWithoutSelection());
        buttonPanel.add(cancelButton, "gapleft push, gapright unrel");
    }

    private void closeWithoutSelection() {
        selection = null;
        setVisible(false);
    }
    
    public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
        // Runs the three demos in turn on the event thread; each modal dialog blocks until closed
        // before the next opens, and each prints the chosen button or null.
        EventQueue.invokeLater(() -> {
            showWindowInUseDemo();
            showOptionSelectionDemo();
            computeSize();
            
        });
	}

    private static void showWindowInUseDemo() {
        // Enum-based buttons take their text from the constants, and no owner window is passed.
        final CommandLinkButton selectedButton = showCommandDialog(new CommandLinkPanel(Arrays.asList(
                new CommandLinkButton(WindowChoice.NEW_WINDOW)
                .withRecommended(true),
                new CommandLinkButton(WindowChoice.THIS_WINDOW)
                .withDescription("If you select this option, the current snapshot will be closed.")
                )
                
                )
                .withTitle("The Current Window Is In Use")
                .withDescription("How do you wish to proceed?"),
                null,
                "Make a choice",
                400, true, false);
        System.out.println("selected button : " + selectedButton);
    }

    private static void showOptionSelectionDemo() {
        final CommandLinkButton selectedButton = showCommandDialog(new CommandLinkPanel(Arrays.asList(
                new CommandLinkButton("This is option 1")
                .withDescription("If you want to select option 1, click this button<br><br>" +
                        "Otherwise just <b>ignore</b> it"),
                new CommandLinkButton("This is option 2"),
                new CommandLinkButton("I am option 3")
                        .withDescription("If you want to select option 3, click this button")
                        .withRecommended(true)
                )).withTitle("Option Selection")
                .withDescription("Select one of the below options"),
                null,
                "Make a choice",
                400, true, true);
        System.out.println("selected button : " + selectedButton);
    }

    private static void computeSize() {
        // withData attaches YesNo values that a caller can read back through getData on the
        // returned button.
        final CommandLinkButton selectedButton = showCommandDialog(
                new CommandLinkPanel(Arrays.asList(
                        new CommandLinkButton("Apply now")
                                 .withDescription("Previously recorded profiling data and heap dumps will be lost.<br><br>" +
                                         "<small>Depending on the amount of instrumented classes, this can take some time."
                                         + " Also, due to issues with the garbage collector, the operation may fail if " +
                                         "a large number of classes have to be modified.</small>")
                                .withData(YesNo.YES).withRecommended(true),
                        new CommandLinkButton("Apply later")
                                .withDescription("The new profiling settings will be applied when you start this session the next time.")
                                .withData(YesNo.NO)
                                )).withTitle("Profiling Settings Have Changed").withDescription("When should the profiling settings be applied?"),
                null,
                "Make a choice",
                400, true, true);
        System.out.println("selected button : " + selectedButton);
    }
}
