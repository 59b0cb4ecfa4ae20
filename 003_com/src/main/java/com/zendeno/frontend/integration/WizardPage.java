package com.zendeno.frontend.integration;

import com.welneria.framework.wizard.WizardPanel3;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import javax.swing.JComboBox;

/**
 * A page of the integration wizard. The pages share the help id of the wizard.
 */
public abstract class WizardPage extends WizardPanel3 {
    private static final String HELP_ID = "zendeno.setup";

    public WizardPage(WizardContext context, String name) {
        super(context, name);
    }

    /**
     * Assumes the page was created for a WizardContext.
     */
    protected WizardContext getContext() {
        return (WizardContext) getWizard();
    }

    /**
     * The title of the page, shown in the wizard's index; the page name unless a page overrides it.
     */
    protected String getTitle() {
        return getName();
    }

    @Override
    public String getHelpId() {
        return HELP_ID;
    }

    /**
     * The longer text of the page, shown as its heading; the title unless a page overrides it.
     */
    protected String getDescription() {
        return getTitle();
    }

    /**
     * Pages without a heading of their own show their description.
     */
    @Override
    protected String getHeading() {
        return getDescription();
    }

    /**
     * Refreshes texts that depend on the choices of earlier pages; runs each time the page is
     * activated.
     */
    public void updateLabels() {
    }

    @Override
    public void activate() {
        updateLabels();
        super.activate();
    }

    /**
     * Asks for one of the items of the combo box on the console. With a heading, item 0 of the
     * combo box is not offered and every console index is one lower than the combo index.
     */
    protected void runComboPrompt(String prompt, JComboBox combo, Console console, boolean hasHeading) throws UserCanceledException {
        console.println();
        int firstItem = hasHeading ? 1 : 0;
        String[] items = new String[combo.getItemCount() - firstItem];
        for (int i = 0; i < items.length; i++) {
            items[i] = combo.getItemAt(i + firstItem).toString();
        }
        // No selection (-1) stays -1 after the shift, so the prompt then shows no default.
        int selected = console.askOption(prompt, items, null, Math.max(-1, combo.getSelectedIndex() - firstItem), false, true);
        selected += firstItem;
        // Set only on change, so the selection listeners do not fire needlessly.
        if (combo.getSelectedIndex() != selected) {
            combo.setSelectedIndex(selected);
        }
    }

    /**
     * Console output is line based, so multi-line text is printed one line at a time.
     */
    protected void printText(String text, Console console) {
        String[] lines = text.split("\n");
        for (String line : lines) {
            console.println(line);
        }
    }
}
