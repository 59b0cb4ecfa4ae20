/*
 * A table chooser that lists the wizard entries of a WizardChooserStep. Each row has its icon, and
 * each entry gets an AppServerVersionStep detail panel for picking a version. runConsoleSelection
 * lets console mode reuse that same detail panel to ask for the version.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.chooser.list.ChooserItemPanel;
import com.welneria.framework.gui.chooser.list.TableChooser;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class WizardChoiceList extends TableChooser<IntegrationWizardChoice>
{
    public WizardChoiceList(WizardChooserStep wizardChooserStep)
    {
        super(wizardChooserStep);
        setItems(wizardChooserStep.wizards);
    }

    @Override
    protected TableCellRenderer createCellRenderer()
    {
        return new IconCellRenderer();
    }

    @Override
    protected ChooserItemPanel<IntegrationWizardChoice> createItemPanel(IntegrationWizardChoice buttonItem)
    {
        // The argument is not used here, because the panel gets its entry through getItem.
        return new AppServerVersionStep(this);
    }

    public void runConsoleSelection(Console console) throws UserCanceledException {

        // Pending panel edits are applied before the current panel is fetched, so the console
        // prompt starts from the latest selection.
        applyChanges();

        final ChooserItemPanel versionStep = getDetailContainer().getCurrentPanel();
        if (versionStep instanceof AppServerVersionStep) {
            ((AppServerVersionStep)versionStep).selectViaConsole(console);
        }
    }

    private static class IconCellRenderer extends StyledTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean isFocused, final int row, final int column) {

            // The superclass call first prepares the cell for the value, and the entry's icon is
            // set afterwards. A null value keeps whatever icon the renderer already had.
            super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);

            final IntegrationWizardChoice wizard = (IntegrationWizardChoice)value;
            if (wizard != null) {
                setIcon(wizard.getIcon());
            }
            return this;
        }
    }
}
