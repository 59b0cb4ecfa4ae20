/*
 * Specializes LocateConfigFilePage by supplying its three notes: the usual config-file name
 * prefix, a hint that profiling is enabled by default and needs a server restart, and a warning
 * that the chosen file is modified with a backup kept beside it.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard2.XmlConfigStep;

public class ConfigFilePage extends LocateConfigFilePage {
	private static final String NOTE_CONFIG_NAME = "Note: the name of the config file is ";
	private static final String MODIFIED_WARNING = 
		"\nATTENTION: The chosen config file will be modified. " +
		"A backup copy will be created in the same directory.\n";
	private static final String PROFILING_RESTART_NOTE = 
		"Profiling will be enabled by default and requires a restart of the the server. " +
		"You can switch off profiling in the admin server on the JVM Settings->Profiler page.";
	
	public ConfigFilePage(WizardDialog wizard, XmlConfigStep step) {
		super(wizard, step);
	}
	
	protected String getUsualNameNote() {
		return NOTE_CONFIG_NAME;
	}
	
	protected String getChosenFileNote() {
		return PROFILING_RESTART_NOTE;
	}
	
	protected String getExtraNote() {
		return MODIFIED_WARNING;
	}

}
