/*
 * Entry dialog listing profiling setting templates, supplying item names, icon and help key to the
 * generic EntryDialog base.
 */
package com.zendeno.frontend.cpusettings;

import com.app.ui.BaseDialog;
import com.A.A.B.chooser.EntryDialog;
import com.zendeno.frontend.classpath.SessionInfoSettings;

import javax.swing.Icon;

public class ProfilingTemplateList extends EntryDialog<SessionInfoSettings> {

	private static final String templatesKey = "zendeno.sessions.profiling.templates";
	
	public ProfilingTemplateList(BaseDialog owner) {
		super(owner);
	}
	
	/**
	 * Gives the base class a singular or plural noun for its texts, chosen by the flag.
	 */
	protected String getItemName(boolean plural) {
		return plural ? "profiling setting templates" : "profiling setting template";
	}
	
	protected Icon getIcon2() {
		return TemplateCellRenderer.customTemplateIcon;
	}
	
	protected String getHelpKey() {
		return templatesKey;
	}
	
	

}
