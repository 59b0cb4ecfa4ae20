/*
 * Settings page listing the session's triggers. onActivate loads the TriggerLog's triggers into
 * the embedded TriggerListPanel, and applyChanges writes the panel's items back to that TriggerLog
 * without validation and always returns true.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.trigger.TriggerLog;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TriggersViewPanel extends SettingsView {
	
    public static final String TITLE = FrontendMessages.getMessage("triggers.view.title");
    
    private TriggerListPanel triggerPanel;
    
    public TriggersViewPanel(SettingsHost owner) {
        super(owner);
        
        createTriggerPanel();
        layoutComponents();
        initListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void createTriggerPanel() {
        // The list panel receives this view as its parent.
        triggerPanel = new TriggerListPanel(this);
    }

    private void layoutComponents() {
        // Two rows: a label at its preferred height, and the trigger list filling the remaining
        // space.
        setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));

        add(new JLabel(FrontendMessages.getMessage("defined.triggers.label")), "wrap");
        add(triggerPanel);
    }

    private void initListeners() {
        // nothing so far
    }

    @Override
    protected boolean applyChanges() {
        getOwner().getSessionConf().getTriggerLog().setTriggers(triggerPanel.getItems());
        
        return true;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        
        TriggerLog triggerLog = getOwner().getSessionConf().getTriggerLog();
        
        // Runs on every activation, so the list always shows the session's current triggers rather
        // than edits that were not applied.
        triggerPanel.setItems(triggerLog.getTriggers());
    }

}
