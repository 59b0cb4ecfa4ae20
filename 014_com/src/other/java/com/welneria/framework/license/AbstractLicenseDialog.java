/*
 * Base panel for a license-entry window with OK, Cancel and an optional Help button around a
 * subclass-made LicensePanel. It is hosted in a LicenseDialog or a LicenseFrame, chosen by
 * showInDialog or showInFrame, and setVisible forwards to whichever host is set. OK runs the
 * panel's confirm and the subclass onOk, hides the window and notifies the license's listeners.
 * Cancel closes only if the panel's confirmExit agrees, and waitForClose blocks until a frame host
 * is hidden.
 */
package com.welneria.framework.license;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.BasePanel;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractLicenseDialog extends BasePanel implements ActionListener {
    private LicensePanel panel;
    private LicenseDialog dialogHost;
    private LicenseFrame frameHost;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private boolean cancelled;
    private boolean closed;

    /**
     * initButtons must run first because it creates the panel and buttons the later steps lay out
     * and wire. Its createPanel and getHelpKey calls happen before subclass field initialisers
     * run.
     */
    public AbstractLicenseDialog() {
        closed = false;

        initButtons();
        layoutComponents();
        registerListeners();
        installEscape();
    }

    public LicensePanel getPanel() {
        return panel;
    }

    public void showInFrame(CascadingFrame owner) {
        showInFrame(owner, null);
    }

    public void showInFrame(CascadingFrame owner, List<Image> images) {
        dialogHost = null;
        frameHost = new LicenseFrame(this, owner);

        if (images != null)
            SwingLafUtils.setIconImages(images, frameHost);

        setVisible(true);
    }

    /**
     * Only hiding a frame host sets closed and calls notifyAll, so this returns once a frame host
     * is hidden. Interrupts are swallowed and the loop rechecks closed.
     */
    public void waitForClose() {
        while (!closed)
            try {
                synchronized(this) {
                    wait();
                }
            } catch (InterruptedException ex) { }
    }

    public void showInDialog(Window owner) {
        frameHost = null;
        dialogHost = new LicenseDialog(this, owner);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == okButton) {
            handleOk();
        } else if (src == cancelButton) {
            cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public JButton getOkButton() {
        return okButton;
    }

    @Override
    public void setVisible(boolean show) {
        // onShow runs and closed is reset before the host is shown. Calling this before either
        // show method throws IllegalStateException.
        if (show) {
            onShow();
            closed = false;
        }

        if (dialogHost != null) {
            dialogHost.setVisible(show);
        } else if (frameHost != null) {
            frameHost.setVisible(show);

            if (!show) {
                closed = true;

                synchronized(this) {
                    notifyAll();
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * confirmExit can veto closing, in which case cancelled keeps its value.
     */
    public void cancel() {
        if (panel.confirmExit()) {
            cancelled = true;
            setVisible(false);
        }
    }

    protected void onShow() { };

    protected abstract LicensePanel createPanel();
    protected abstract void onOk();
    protected abstract String getHelpKey();

    protected void initButtons() {
        panel = createPanel();
        okButton = new JButton("OK");
        okButton.setName("ok");
        cancelButton = new JButton("Cancel");
        cancelButton.setName("cancel");

        String key = getHelpKey();

        // The Help button exists only when the subclass returns a help key; createButtonPanel
        // checks it for null.
        if (key != null) {
            helpButton = FrameworkApplication.getInstance().createButton(key);
            helpButton.setName("help");
        }
    }

    protected void layoutComponents() {
        // A single column: the panel row grows, and the button row sits a paragraph gap below it.
        setLayout(new MigLayout("wrap", "[grow]", "[grow]para[]"));
        add(panel, "grow");
        add(createButtonPanel(), "growx");
    }

    protected void registerListeners() {
        cancelButton.addActionListener(this);
        okButton.addActionListener(this);
    }

    protected void installEscape() {
        // Escape, while focus is inside this panel, is bound through ActionBinder to the cancel
        // button.
        ActionBinder.bindKey(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                cancelButton, this, this, KeyEvent.VK_ESCAPE, 0);
    }

    protected JPanel createButtonPanel() {
        // The MigLayout ok and cancel tags let the layout order the buttons per platform, and help
        // is tagged to sit on the left.
        JPanel butts = new JPanel(new MigLayout("insets 0, hidemode 3", "[grow]", "[nogrid]"));

        if (helpButton != null)
            butts.add(helpButton, "tag left");

        butts.add(okButton, "tag ok");
        butts.add(cancelButton, "tag cancel");

        return butts;
    }

    /**
     * cancelled is reset first so that an earlier cancel does not stick. If confirm fails, the
     * window stays open; otherwise listeners are notified only after it is hidden.
     */
    private void handleOk() {
        cancelled = false;

        if (panel.confirm()) {
            onOk();
            setVisible(false);
            panel.getLicenseInfo().notifyListeners();
        }
    }
}
