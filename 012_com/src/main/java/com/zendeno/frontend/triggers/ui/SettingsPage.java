/*
 * Holds the wizard pages for one trigger type. attach stores the wizard and builds the shared
 * actions, mode and finished pages. Only then does it ask the subclass for its page array, so
 * createPages can use getHeader, getFooter and getFinish. getPages returns null until attach has
 * run. canChange allows every phase change unless a subclass overrides it.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.settings.triggers.ui.pages.ActionsPage;
import com.zendeno.frontend.triggers.pages.FinishedPage;
import com.zendeno.frontend.settings.triggers.ui.pages.ModePage;
import com.zendeno.frontend.triggers.pages.SettingsPanel;

public abstract class SettingsPage {
    private SettingsPanel[] pages;
    private TriggerWizard wizard;
    private ActionsPage headerPanel;
    private ModePage footerPanel;
    private FinishedPage finishPanel;

    public abstract TriggerType getKind();

    /**
     * The order matters, because createPages may use the panels that createPanels builds. Calling
     * attach again builds fresh panels and replaces both the panels and the page array.
     */
    public void attach(TriggerWizard wizard) {
        this.wizard = wizard;
        createPanels();
        pages = createPages();
    }

    protected void createPanels() {
        headerPanel = new ActionsPage(wizard);
        footerPanel = new ModePage(wizard);
        finishPanel = new FinishedPage(wizard);
    }

    protected abstract SettingsPanel[] createPages();

    public SettingsPanel[] getPages() {
        return pages;
    }

    public boolean canChange(String phase, String currentPage) {
        return true;
    }

    public void showHeaderPage() {
        // Moves the wizard to the actions page by selecting that page's name as the phase.
        wizard.selectPhase(headerPanel.getName());
    }

    protected TriggerWizard getWizard() {
        return wizard;
    }

    protected ActionsPage getHeader() {
        return headerPanel;
    }

    protected ModePage getFooter() {
        return footerPanel;
    }

    protected FinishedPage getFinish() {
        return finishPanel;
    }
}
