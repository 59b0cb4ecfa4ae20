/*
 * Base for profiler configuration dialogs. Each dialog holds one session configuration and a
 * content window model, and adds a "go" button to the standard buttons. createButtons must run
 * before addExtraButtons, because it creates the goButton that addExtraButtons places. Subclasses
 * react to confirm and cancel by overriding onConfirm and onCancel, which do nothing here.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.platform.ChainedAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class AbstractConfigDialog extends AbstractDialog implements SessionConfigHolder {
    private static final int WIDTH = 700, HEIGHT = 700;
    private ProfilerWindow contentModel;
    private SessionConfig sessionConf;
    private JButton goButton;
    private Action okAction;

    /**
     * Finds the window that contains the component. When that window is itself a config dialog,
     * the topmost stacked dialog is returned instead. Returns null when the component has no
     * window ancestor.
     */
    public static Window getOwningWindow(JComponent component) {
        Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, component);
        if (window instanceof AbstractConfigDialog) {
            window = ((AbstractConfigDialog) window).getDialogParent();
        }
        return window;
    }

    protected AbstractConfigDialog(Window parent, ProfilerWindow contentModel) {
        super(parent);
        this.contentModel = contentModel;
    }

    /**
     * Clears the busy state before storing the new configuration, so each newly assigned session
     * starts out not busy.
     */
    public void setSessionConf(SessionConfig sessionConf) {
        setBusy(false);
        this.sessionConf = sessionConf;
    }

    @Override
    public SessionConfig getSessionConf() {
        return sessionConf;
    }

    public ProfilerWindow getContentModel() {
        return contentModel;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // Built from the content model's heap actions, a confirm action and a cancel action. The
        // confirm action saves the profiler configuration asynchronously before calling onConfirm.
        okAction = new ChainedAction(contentModel.getHeapActions(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProfilerConfig.getInstance().saveAsync();
                onConfirm();
            }
        }, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, null);

        // The button is backed by okAction, so it takes its text and enabled state from that
        // action.
        goButton = new JButton(okAction);
        goButton.setMnemonic('G');
        SwingLafUtils.resetButtonStyle(goButton);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        FrontendUtil.enableHelpKey(getRootPane(), getHelpKey());
    }

    @Override
    protected void addExtraButtons(JPanel buttonPanel) {
        super.addExtraButtons(buttonPanel);
        buttonPanel.add(goButton, "tag left, sgy buttons");
    }

    @Override
    protected int getBaseWidth() {
        return WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return HEIGHT;
    }

    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    /**
     * Returns the topmost stacked dialog, which need not be the window passed to the constructor.
     */
    public StackedDialog getDialogParent() {
        return StackedDialog.getTopDialog();
    }
}
