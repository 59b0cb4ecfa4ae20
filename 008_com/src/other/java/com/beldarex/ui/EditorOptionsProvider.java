/*
 * Adapts an EditorSettings object to OptionsMenuAdapter: reads and writes of the options go
 * straight through to that settings object, under the fixed category "editor". EditorActions
 * builds one from the pane's settings to fill the Tool Bar Icons submenu.
 */
package com.beldarex.ui;

import com.studio.common.options.Options;
import com.studio.common.widgets.OptionsMenuAdapter;
import com.studio.scripting.settings.EditorSettings;

import java.awt.event.ActionListener;

public class EditorOptionsProvider extends OptionsMenuAdapter implements ActionListener {

	private EditorSettings options;
	
	public EditorOptionsProvider(EditorSettings options) {
		
		this.options = options;
	}
	
	@Override
	protected void setOptions(Options options) {
		
		this.options.setOptions(options);
	}

	@Override
	protected Options getOptions() {
		
		return options.getOptions();
	}

	@Override
	protected String getCategory() {

		return "editor";
	}
}
