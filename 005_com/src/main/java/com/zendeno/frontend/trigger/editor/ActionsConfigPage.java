/*
 * Edits the list of actions of the trigger held by the editor. loadSettings copies the trigger's
 * actions into an ActionTableModel and saveSettings writes the table's items back. Validation is
 * left to the table. createComponents must run before loadSettings, updateControls or
 * validatePage, because they all use the table it creates.
 */
package com.zendeno.frontend.trigger.editor;

import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;
import com.zendeno.frontend.probesettings.ActionTableModel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ActionsConfigPage
    extends TriggerConfigPage
{
    /**
     * The class name doubles as the page key, passed to the superclass and to showPage.
     */
    private static final String pageName = ActionsConfigPage.class.getName();
    private ActionTableModel actionList;

    public ActionsConfigPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("configure.trigger.actions.label");
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("actions.index.label");
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        actionList.setItems(getTriggerConfig().getActions());
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        getTriggerConfig().setActions(actionList.getItems());
    }

    private Trigger getTriggerConfig()
    {
        return getEditor().getTrigger();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        actionList = new ActionTableModel(this);
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fillx, wrap, insets 0", "[]", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("configured.actions.label")));
        // The table takes the single growing row of the layout, so it absorbs any extra height
        // below the label.
        panel.add(actionList, "grow");

        return panel;
    }

    @Override
    public void updateControls()
    {
        super.updateControls();

        // The table's items are refreshed after the superclass has updated its controls.
        actionList.refreshItems2();
    }

    @Override
    public boolean validatePage()
    {
        return actionList.validateItems();
    }

    public void selectPage()
    {
        showPage(pageName);
    }
}
