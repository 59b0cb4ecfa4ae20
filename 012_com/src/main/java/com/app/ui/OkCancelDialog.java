/*
 * Extends BaseDialog with a content component built by the subclass, a row of buttons (optional
 * help, extra buttons, OK, Cancel), and a confirmed flag that onOk and onCancel set before hiding
 * the dialog. Subclasses must call buildDialog, which creates the buttons, lays out the dialog,
 * wires the listeners and binds Escape, in that order, since each later step uses the buttons from
 * the first. layoutDialog makes the dialog modal, so showing it goes through BaseDialog's modal
 * tracking and blocks until it is hidden; isConfirmed can then be read. Window closing and the
 * first activation go to hooks that subclasses can override.
 */
package com.app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import com.welneria.framework.AppFramework;

/**
 * Standard dialog with [OK][CANCEL] buttons.
 */
public abstract class OkCancelDialog extends BaseDialog implements ActionListener {

    private JButton helpButton;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * False until onOk runs; it stays true across later showings unless onCancel runs.
     */
    private boolean confirmed;
    /**
     * Set at the first activation and never reset, so onActivated runs once per instance.
     */
    private boolean activationHandled;
    private JComponent contentComponent;
    /**
     * Tracks whether setVisible has packed; markUnpacked clears it to force a repack on the next
     * showing.
     */
    private boolean packed;

    public OkCancelDialog(BaseDialog parent) {
        super(parent);
    }

    public OkCancelDialog(CascadeFrame parent) {
        super(parent);
    }

    protected abstract String getHelpKey();

    protected abstract String getDialogTitle();

    protected abstract JComponent createContentComponent();

    /**
     * The order matters: layoutDialog sets okButton as default and adds the buttons, and the
     * listeners and Escape binding need the buttons to exist.
     */
    protected void buildDialog() {
        createButtons();
        layoutDialog();
        addListeners();
        installEscapeBinding();
    }

    public JComponent getContentComponent() {
        return contentComponent;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Call after the content changes size, so the next showing packs again.
     */
    protected void markUnpacked() {
        packed = false;
    }

    //
    // event handling
    //

    public void actionPerformed(ActionEvent e) {
        // Events from sources other than the OK and Cancel buttons are ignored.
        Object source = e.getSource();
        if (source == cancelButton) {
            onOk();
        } else if (source == okButton) {
            onCancel();
        }
    }

    /**
     * Packs only on the first showing or after markUnpacked, but recenters on every showing
     * against the owner's current bounds, before BaseDialog's setVisible, which blocks for modal
     * dialogs.
     */
    public void setVisible(boolean flag) {
        if (flag) {
            if (!packed) {
                pack();
                packed = true;
            }
            setBounds(getCenteredBounds());
        }
        super.setVisible(flag);
    }

    //
    // dialog layout
    //

    protected void createButtons() {
        // A null help key means no help button, and getHelpButton then returns null.
        String helpKey = getHelpKey();
        if (helpKey != null) {
            helpButton = AppFramework.getInstance().createButton(helpKey);
            helpButton.putClientProperty("buttonEqualize", Boolean.FALSE);
        }
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
    }

    protected JButton getOkButton() {
        return okButton;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    protected JButton getHelpButton() {
        return helpButton;
    }

    /**
     * Packs and centers here so the content pane has a size before validate. DO_NOTHING_ON_CLOSE
     * leaves the close box to the windowClosing listener, and making OK the default button lets
     * Enter trigger it.
     */
    protected void layoutDialog() {
        contentComponent = createContentComponent();
        decorateContent(contentComponent);
        JPanel mainPanel = new JPanel(new MigLayout("", "[grow]", "[grow][]"));
        mainPanel.add(contentComponent, "grow, wrap");
        mainPanel.add(createButtonPanel(), "gaptop 3, growx");
        setMainPanel(mainPanel);
        pack();
        setBounds(getCenteredBounds());
        getContentPane().setSize(getSize());
        getContentPane().validate();
        setTitle(getDialogTitle());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        getRootPane().setDefaultButton(okButton);
        String helpKey = getHelpKey();
        if (helpKey != null) {
            AppFramework.getInstance().setRootPaneTitle(getRootPane(), helpKey);
        }
    }

    protected void decorateContent(JComponent component) {
        // do nothing
    }

    protected void addListeners() {
        cancelButton.addActionListener(this);
        okButton.addActionListener(this);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onWindowClosing();
            }

            // call onActivated() only once
            public void windowActivated(WindowEvent e) {
                // The flag is never cleared, so reopening the dialog does not call onActivated
                // again.
                if (!isActivationHandled(OkCancelDialog.this)) {
                    setActivationHandled(OkCancelDialog.this, true);
                    onActivated();
                }
            }
        });
    }

    /**
     * Reached from the close box because the default close operation does nothing; override to
     * change what closing means.
     */
    protected void onWindowClosing() {
        onOk();
    }

    protected void onActivated() {
        // do nothing by default
    }

    /**
     * Binds Escape with no modifiers, using the cancel button, the content pane and this dialog as
     * listener; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it apply while focus is inside the
     * content pane.
     */
    protected void installEscapeBinding() {
        KeyBindings.createActionBinding(
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
            cancelButton,
            (JComponent) getContentPane(),
            this,
            KeyEvent.VK_ESCAPE,
            0);
    }

    protected JPanel createButtonPanel() {
        // With hidemode 3, hidden buttons take no space. The tags let MigLayout order buttons per
        // platform, and the size group sgy gives them one height.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[nogrid]"));
        if (helpButton != null) {
            buttonPanel.add(helpButton, "tag left, h " + LookAndFeelUtils.BUTTON_HEIGHT + "!, sgy buttons");
        }
        addExtraButtons(buttonPanel);
        buttonPanel.add(okButton, "tag ok, sgy buttons");
        buttonPanel.add(cancelButton, "tag cancel, sgy buttons");
        return buttonPanel;
    }

    protected void addExtraButtons(JPanel buttonPanel) {
        // do nothing
    }

    /**
     * The flag is set before hiding, because hiding returns control to the code waiting on the
     * modal dialog, which then reads isConfirmed.
     */
    protected void onOk() {
        confirmed = true;
        setVisible(false);
    }

    protected void onCancel() {
        confirmed = false;
        setVisible(false);
    }

    /**
     * Static accessors used by the anonymous window listener in addListeners.
     */
    static boolean isActivationHandled(OkCancelDialog cancelDialog) {
        return cancelDialog.activationHandled;
    }

    static boolean setActivationHandled(OkCancelDialog cancelDialog, boolean flag) {
        return cancelDialog.activationHandled = flag;
    }
}
