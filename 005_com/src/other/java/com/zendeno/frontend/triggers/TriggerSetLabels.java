/*
 * Supplies the texts, titles and icon for the file dialog in which named trigger sets are shown,
 * opened, saved, renamed and deleted; the base AbstractFileDialog does the work and calls these
 * hooks. Most of the strings come from FrontendMessages.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.filedialog.AbstractFileDialog;
import com.welneria.framework.filedialog.DialogMode;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.Messages2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.trigger.TriggerSet;

import javax.swing.Icon;

public class TriggerSetLabels extends AbstractFileDialog<TriggerSet> {
	
	public TriggerSetLabels(BaseDialog parent) {
		super(parent);
	}

	@Override
	protected String getButtonText(boolean plural) {
        return (plural ? "trigger sets" : "trigger set");
	}

	@Override
	public String getHelpText() {
		return FrontendMessages.getMessage("add.trigger.set.chooser.description");
	}

	@Override
	public String getActionText() {
		return FrontendMessages.getMessage("add.trigger.set.action");
	}

    @Override
    protected String getItemText(int numSelected) {
        return FrontendMessages.getMessage("delete.trigger.sets.alert", numSelected);
    }
    
    @Override
    public String getListLabel() {
        return FrontendMessages.getMessage("rename.trigger.set.description");
    }
    
    @Override
    public String getRenameTitle() {
    	return FrontendMessages.getMessage("trigger.set.input.title");
    }
    
    @Override
    public String getRenameMessage() {
    	return FrontendMessages.getMessage("trigger.set.input.header.label");
    }
    
    @Override
    protected Icon getIcon() {
    	return SessionSettingsDialog.triggersIcon;
    }
    
    @Override
    protected String getOverwriteMessage() {
        return FrontendMessages.getMessage("trigger.name.exists.alert");
    }
    
    @Override
    protected String getShowTitle() {
        return FrontendMessages.getMessage("show.trigger.sets.title");
    }

    @Override
    protected String getOpenTitle() {
        return FrontendMessages.getMessage("add.trigger.set.title");
    }
    
    @Override
    protected String getSaveTitle() {
        return FrontendMessages.getMessage("save.trigger.set.title");
    }

    @Override
    protected String getModeActionText(DialogMode mode) {
        if (mode == DialogMode.OPEN) {
            return Messages2.getString("add.action");
        }

        return super.getModeActionText(mode);
    }
    
}
