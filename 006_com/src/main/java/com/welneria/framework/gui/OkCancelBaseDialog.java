package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal dialog with a main component above an OK and a Cancel button. Subclasses give the title,
 * the main component and the size, and call {@link #initDialog()} from their constructor once
 * their own fields are set; OK runs {@link #okPressed()}, Cancel, Escape and closing the window
 * run {@link #cancelPressed()}.
 */
public abstract class OkCancelBaseDialog extends BaseDialog {

    protected OkCancelBaseDialog(Window owner) {
        super(owner);
        setModal(true);
    }

    protected abstract String getDialogTitle();

    protected abstract JComponent createMainComponent();

    /** Width of the dialog; a negative value means at least that much, else the content's width. */
    protected abstract int getPreferredWidth();

    /** Height of the dialog; a negative value means at least that much, else the content's height. */
    protected abstract int getPreferredHeight();

    @Override
    protected int getDefaultWidth() {
        return getPreferredWidth();
    }

    @Override
    protected int getDefaultHeight() {
        return getPreferredHeight();
    }

    /** Creates what {@link #createMainComponent()} needs; runs first in {@link #initDialog()}. */
    protected void setupComponents() {
    }

    /** Builds the dialog: title, main component, buttons and size. */
    protected void initDialog() {
        setupComponents();
        setTitle(getDialogTitle());

        JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
        okButton.addActionListener(e -> okPressed());
        JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancelButton.addActionListener(e -> cancelPressed());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(createMainComponent(), BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPanel(content);
        getRootPane().setDefaultButton(okButton);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        });
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelPressed();
            }
        });
        setBounds(computeBounds());
    }

    /** Closes the dialog; subclasses apply their input after calling this. */
    protected void okPressed() {
        setVisible(false);
    }

    protected void cancelPressed() {
        setVisible(false);
    }
}
