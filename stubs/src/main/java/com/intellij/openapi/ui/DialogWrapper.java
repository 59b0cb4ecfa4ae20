// Stand-in for the IDE's dialog base class, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AsyncResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private final JDialog dialog;
    private int exitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(Project project, boolean canBeParent) {
        this((Component) null, canBeParent);
    }

    protected DialogWrapper(Component parent, boolean canBeParent) {
        Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> close(OK_EXIT_CODE));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close(CANCEL_EXIT_CODE));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().setLayout(new BorderLayout());
        JComponent center = createCenterPanel();
        if (center != null) {
            dialog.getContentPane().add(center, BorderLayout.CENTER);
        }
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void show() {
        showDialog();
    }

    public AsyncResult<Boolean> showAndGetOk() {
        AsyncResult<Boolean> result = new AsyncResult<>();
        showDialog();
        result.setDone(isOK());
        return result;
    }

    private void showDialog() {
        exitCode = CANCEL_EXIT_CODE;
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        dialog.dispose();
    }
}
