/*
 * Base page for ConfigDialog wizards. When the item being edited is non-null, the page pushes its
 * edits through applyChanges on both next and leave. While the frontend panel reports an active
 * session, a CellFocusHandler is turned on when the page is entered and off when it is left.
 * Finish stays enabled on every page.
 */
package com.zendeno.frontend.configwizard;

import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.frontend.session.SessionAwarePanel;

public abstract class WizardPanel extends WizardPage {
    private CellFocusHandler helper;

    public WizardPanel(ConfigDialog parent, String title) {
        super(parent, title);
        // The helper is created after initPage, so it is still null while initPage runs.
        initPage();
        this.helper = new CellFocusHandler(this);
    }

    @Override
    public void pageEntered() {
        super.pageEntered();
        if (this.hasSession()) {
            this.helper.activate();
        }

    }

    @Override
    public boolean leavePage() {
        // Changes are applied before the focus helper is turned off. Leaving is never refused.
        if (this.getConfigWizard().getSession() != null) {
            this.applyChanges();
        }

        if (this.hasSession()) {
            this.helper.deactivate();
        }

        return true;
    }

    /**
     * This is a no-op by default; subclasses override it to copy their fields into the session
     * item.
     */
    @Override
    protected void applyChanges() {
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        this.finishButton.setEnabled(true);
    }

    public boolean hasSession() {
        // A dialog built on a SessionFrame has no frontend, so it counts as having no session.
        SessionAwarePanel frontend = this.getConfigWizard().getFrontend();
        return frontend != null && frontend.isSessionActive();
    }

    public String getPageName() {
        return this.getName();
    }

    @Override
    public String getHelpTopic() {
        return null;
    }

    @Override
    public void updateState() {
    }

    @Override
    protected boolean isFinishEnabled() {
        return true;
    }

    @Override
    protected void next() {
        if (this.getConfigWizard().getSession() != null) {
            this.applyChanges();
        }

        super.next();
    }

    /**
     * The cast holds because the constructor passes a ConfigDialog as the wizard.
     */
    private ConfigDialog getConfigWizard() {
        return (ConfigDialog)this.getWizard();
    }
}
