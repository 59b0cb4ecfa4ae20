/*
 * A wizard page that edits the trigger's list of actions through an embedded ActionsMenu.
 * refreshValues copies the wizard trigger's actions into the editor, and beforeValidate writes the
 * editor's actions back onto the trigger. Whether the page is valid is decided by the editor
 * alone. createControls must run before createContent, because createContent places the editor in
 * the layout.
 */
package com.zendeno.frontend.sessions.triggers.wizard.pages;

import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.ui.TriggerWizard;
import com.zendeno.frontend.settings.editor.panel.ActionsMenu;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ActionsPage extends SettingsPanel {

    private static final String pageName = ActionsPage.class.getName();

    private ActionsMenu actionsEditor;


    // constructors ================================================================

    public ActionsPage(TriggerWizard parent) {
        super(parent, pageName);
    }


    // begin SettingsPanel =========================================================

    protected String getHint() {
        return "Configure actions for this trigger";
    }

    public String getPageTitle() {
        return "Actions";
    }


    public void refreshValues() {
        super.refreshValues();
        // Reloads the editor from the trigger on every refresh, so edits that were never written
        // back are replaced by the trigger's stored actions.
        actionsEditor.setActions(getTrigger().getActions());
    }

    // end SettingsPanel ===========================================================


    protected void beforeValidate() {
        super.beforeValidate();
        // Copies the edited actions onto the trigger before validation runs, so the trigger holds
        // what the user sees.
        getTrigger().setActions(actionsEditor.getActions());
    }


    // private helper elements =================================================

    private Trigger getTrigger() {
        return getWizard().getTrigger();
    }

    // end private helper elements =============================================


    protected void createControls() {
        super.createControls();
        actionsEditor = new ActionsMenu(this);
    }


    protected JPanel createContent() {
        JPanel content = new JPanel(new MigLayout("fillx, wrap, insets 0", "[]", "[][grow]"));

        content.add(new JLabel("Configured actions:"));
        content.add(actionsEditor, "grow");

        return content;
    }


    protected boolean isRequired() {
        return false;
    }


    public boolean validateInput() {
        // Only the editor's own check counts here; the base class validation is not consulted.
        return actionsEditor.isInputValid();
    }


    public void reveal() {
        // Moves the wizard to this page under the class name it was registered with in the
        // constructor.
        goTo(pageName);
    }

}
