/*
 * Common base for the wizard's screens, binding each one to its WizardContext and supplying
 * console-mode helpers. askComboOption mirrors a Swing combo box as a console option list, can
 * hide a leading title item, and writes the answer back to the combo box. A subclass that does not
 * override handleConsole prints a notice and continues.
 */
package com.zendeno.frontend.appserver;

import com.welneria.framework.wizard.WizardScreen;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import javax.swing.JComboBox;

/**
 * Base class for the wizard pages.
 */
public abstract class WizardPage extends WizardScreen {
    public WizardPage(WizardContext wizard, String name) {
        super(wizard, name);
    }

    protected WizardContext getWizard()
    {
        return (WizardContext) getOwnerWizard();
    }

    public String getScreenName()
    {
        return getName();
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        console.println("Unhandled screen " + getTitle());
        // Returning true lets the console flow move past this screen.
        return true;
    }

    /**
     * Indexes are shifted by firstIndex. With the skip flag on and combo selection 3, the console
     * default is 2, and an answer of 0 maps back to combo index 1. A selection of 0 or -1 gives a
     * default of -1.
     */
    protected void askComboOption(String title, JComboBox comboBox, Console console, boolean skipFirstForTitle) throws UserCanceledException {
        console.println();
        int firstIndex = skipFirstForTitle?1:0;
        int index = console.askOption(title, getItemLabels(comboBox, firstIndex), (String)null, Math.max(-1, comboBox.getSelectedIndex() - firstIndex), false, true) + firstIndex;

        // The combo box is changed only when the answer differs from its current selection.
        if(comboBox.getSelectedIndex() != index) {
            comboBox.setSelectedIndex(index);
        }
    }

    private String[] getItemLabels(JComboBox comboBox, int firstIndex) {
        int len = comboBox.getItemCount() - firstIndex;
        String[] labels = new String[len];

        for(int i = 0; i < labels.length; ++i) {
            labels[i] = comboBox.getItemAt(i + firstIndex).toString();
        }

        return labels;
    }

    protected void printMessage(String msg, Console console) {
        // Splits on "\n" so each line goes to the console through its own println call.
        String[] msgLines = msg.split("\n");

        for(String msgLine : msgLines) {
            console.println(msgLine);
        }
    }

    @Override
    protected boolean supportsConsole() {
        return true;
    }
}
