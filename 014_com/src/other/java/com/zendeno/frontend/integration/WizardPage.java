/*
 * Base for the screens of the integration wizard, giving each one typed access to its
 * WizardContext and simple console-mode helpers. By default a page's title is its name, it has no
 * subtitle, and it accepts console mode but only prints a notice there unless a subclass overrides
 * runConsole.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.wizard.WizardScreen;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import javax.swing.JComboBox;

public abstract class WizardPage extends WizardScreen
{

    public WizardPage(WizardContext wizard, String description)
    {
        super(wizard, description);
    }

    protected WizardContext getWizard()
    {
        // The cast holds because the constructor only accepts a WizardContext as parent.
        return (WizardContext)getParentWizard();
    }

    public String getTitle()
    {
        // buildPhases uses this as the phase label, so by default a page's label equals its phase
        // name.
        return getName();
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public boolean runConsole(Console console)
        throws UserCanceledException
    {
        console.println("Unhandled screen " + getDescription());
        return true;
    }

    protected void askComboOption(String question, JComboBox combo, Console console, boolean firstItemNull)
        throws UserCanceledException
    {
        console.println();
        // Skips a placeholder first entry. Example: combo [placeholder, A, B] with index 2
        // selected shows [A, B] with default 1, and answer 0 selects combo index 1.
        int startIdx = firstItemNull ? 1 : 0;
        // Math.max keeps the default at -1 when the placeholder or nothing is selected, instead of
        // -2.
        int selectedConsoleIdx = console.askOption(question, getComboItems(combo, startIdx), null, Math.max(-1, combo.getSelectedIndex() - startIdx), false, true);
        int selectedComboIdx = selectedConsoleIdx + startIdx;
        // Sets the combo only when the answer differs, so an unchanged answer causes no new
        // selection change.
        if(combo.getSelectedIndex() != selectedComboIdx)
            combo.setSelectedIndex(selectedComboIdx);
    }

    private String[] getComboItems(JComboBox combo, int startIndex)
    {
        String items[] = new String[combo.getItemCount() - startIndex];
        for(int j = 0; j < items.length; j++)
            items[j] = combo.getItemAt(j + startIndex).toString();

        return items;
    }

    protected void printLines(String s, Console console)
    {
        // String.split drops trailing empty strings, so "a\n\nb\n" prints "a", "" and "b".
        String lines[] = s.split("\n");
        String argv[];
        int j = (argv = lines).length;
        for(int i = 0; i < j; i++)
        {
            String line = argv[i];
            console.println(line);
        }

    }

    @Override
    protected boolean supportsConsole()
    {
        return true;
    }
}
