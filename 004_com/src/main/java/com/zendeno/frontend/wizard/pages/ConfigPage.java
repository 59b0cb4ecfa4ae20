/*
 * Base page for ConfigWizard pages that writes the page's state into the wizard's current item
 * when the page is left or the wizard finishes, provided an item exists. When the settings panel
 * forbids saving, entering the page disables its components and leaving restores them, so
 * pageEntered and pageLeaving work as a pair.
 */
package com.zendeno.frontend.wizard.pages;

import com.welneria.framework.gui.ComponentDisabler;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.frontend.settings.SettingsPanel;

public abstract class ConfigPage extends WizardPage {
    private ComponentDisabler nav;

    public ConfigPage(ConfigWizard wizard, String description) {
        super(wizard, description);
        initPage();
        nav = new ComponentDisabler(this);
    }

    @Override
    public void pageEntered() {
        super.pageEntered();
        if (!canEdit()) {
            nav.disable();
        }
    }

    @Override
    public boolean pageLeaving() {
        // No item means nothing to write into, so applyToItem is skipped.
        if (getWizard().getItem() != null) {
            this.applyToItem();
        }
        if (!canEdit()) {
            nav.restore();
        }
        return true;
    }

    @Override
    protected void applyToItem() {
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.contentPanel.setEnabled(true);
    }

    public boolean canEdit() {
        SettingsPanel settings = getWizard().getProject();
        // A wizard opened from a MainWindow has no settings panel, and editing is then always
        // allowed.
        return settings == null || settings.isSaveAllowed();
    }

    public String getPageName() {
        return getName();
    }

    @Override
    public String getDescriptionText() {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }

    @Override
    protected void finish() {
        // Finishing writes the page into the item just as leaving it does, so the last page's
        // edits are kept.
        if (getWizard().getItem() != null) {
            this.applyToItem();
        }
        super.finish();
    }

    private ConfigWizard getWizard() {
        // Requires the parent wizard to be a ConfigWizard.
        return (ConfigWizard)this.getParentWizard();
    }
}
