/*
 * Base for the setup wizard's screens, giving each a typed link back to SetupWizard plus console
 * support. Screens without their own console handling just print a notice and continue, and
 * helpers turn a combo box into a console option prompt and print multi-line messages.
 */
package com.zendeno.frontend.wizard;

import com.welneria.framework.wizard.WizardPanel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import javax.swing.JComboBox;

public abstract class WizardScreen extends WizardPanel {
    public WizardScreen(SetupWizard wh, String screenName) {
        super(wh, screenName);
    }

    protected SetupWizard getWizard() {
        return (SetupWizard)getOwnerWizard();
    }

    public String getScreenName() {
        return getName();
    }

    @Override
    public String getDescriptionText() {
        return null;
    }

    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        console.println("Unhandled screen " + getTitle());
        return true;
    }

    protected void askComboOption(String prompt, JComboBox comboBox, Console console, boolean hasHeading) throws UserCanceledException {
        console.println();
        int firstItem = hasHeading ? 1 : 0;
        String[] items = getComboItems(comboBox, firstItem);
        // With a heading item at index 0, combo index 3 is shown as option 2 and the picked option
        // is shifted back up by one; an empty selection of -1 maps to -1, not -2.
        int displayValue = Math.max(-1, comboBox.getSelectedIndex()-firstItem);
        int selectedOption = console.askOption(prompt, items, null, displayValue, false, true);
        selectedOption += firstItem;
        if (comboBox.getSelectedIndex() != selectedOption) {
            comboBox.setSelectedIndex(selectedOption);
        }
    }

    private String[] getComboItems(JComboBox comboBox, int firstItem) {
        int n = comboBox.getItemCount()-firstItem;
        String[] items = new String[n];
        for (int i = 0; i < n; i++) {
            items[i] = comboBox.getItemAt(i + firstItem).toString();
        }
        return items;
    }

    protected void printMessage(String message, Console console) {
        String[] lines = message.split("\n");
        for (String line : lines) {
            console.println(line);
        }
    }

    @Override
    protected boolean supportsConsole() {
        return true;
    }
}
