/*
 * Config panel that lists the session's triggers in a list editor under a caption label;
 * loadSettings hands the stored trigger list to the editor, and applySettings writes the editor's
 * list back.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.trigger.OutputSettings;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TriggersView extends ConfigPanel {
    public static final String TITLE = FrontendMessages.getMessage("triggers.view.title");

    private TriggerListEditor triggerEditor;

    public TriggersView(PanelContext context) {
        super(context);
        createEditor();
        layoutComponents();
        initListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void createEditor() {
        triggerEditor = new TriggerListEditor(this);
    }

    private void layoutComponents() {
        // The label row keeps its preferred height while the editor row grows to fill the rest.
        setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));

        add(new JLabel(FrontendMessages.getMessage("defined.triggers.label")), "wrap");
        add(triggerEditor);
    }

    private void initListeners() {
    }

    @Override
    protected boolean applySettings() {
        // No validation is done and applying always succeeds; the editor's list replaces the
        // stored one outright.
        getFrontend().getSessionConf().getTriggers().setTriggers(triggerEditor.getTriggerList());
        return true;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        OutputSettings config = getFrontend().getSessionConf().getTriggers();
        triggerEditor.setTriggerList(config.getTriggers());
    }
}
