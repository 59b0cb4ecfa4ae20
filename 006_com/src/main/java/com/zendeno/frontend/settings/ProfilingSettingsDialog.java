/*
 * Base page for the profiling settings dialogs, holding the session being edited, the owning frame
 * and a run button. The run button's action chains the frame's new-session action with
 * ResetAction, which saves the default config and calls onRunAction, and with OptionalAction,
 * which calls onAltAction; both hooks do nothing here.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.Page;
import com.welneria.framework.platform.ChainedAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.Session;
import com.zendeno.session.SessionProvider;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class ProfilingSettingsDialog extends Page implements SessionProvider {
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 700;

    private BaseFrame settings;
    private Session session;
    private JButton runButton;
    private Action action;

    protected ProfilingSettingsDialog(AppFrame parent, BaseFrame settings) {
        super(parent);
        this.settings = settings;
    }

    protected ProfilingSettingsDialog(AppDialog parent, BaseFrame settings) {
        super(parent);
        this.settings = settings;
    }

    public boolean onShown() {
        return false;
    }

    public void setSession(Session session) {
        // The modified flag is cleared for each newly set session.
        setModified(false);
        this.session = session;
    }

    @Override
    public Session getSession2() {
        return session;
    }

    public Action getRunAction() {
        return action;
    }

    public BaseFrame getSettings() {
        return settings;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // The cast requires the settings frame to be a FrontendFrame. The button is created here
        // and added in addCustomButtons, so createButtons has to run first.
        action = new ChainedAction(((FrontendFrame) settings).getNewSessionAction2(), new ResetAction(this), new OptionalAction(this), null);
        runButton = new JButton(action);
        runButton.setMnemonic('G');
        // Drops the icon that the button takes from its action, so the button shows no icon.
        runButton.setIcon(null);
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        FrontendUtil.enableHelp(this, getHelpKey());
    }

    @Override
    protected void addCustomButtons(JPanel buttonPanel) {
        super.addCustomButtons(buttonPanel);
        buttonPanel.add(runButton, "tag left, sgy buttons");
    }

    @Override
    protected int getContentWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getContentHeight() {
        return DEFAULT_HEIGHT;
    }

    protected void onRunAction() {
    }

    protected void onAltAction() {
    }

    public AppDialog getOwnerWindow() {
        // While visible, the page itself is the owner; otherwise its parent window is.
        return (AppDialog) (isVisible() ? this : getParentWindow());
    }
}
