/*
 * Script panel bound to one interception kind of an InterceptionScriptsPage, taking its layout
 * sizes from that page and its settings from the page's probe editor.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.zendeno.frontend.scripts.editor.CheckBoxScriptPanel;

class InterceptionScriptEditor extends CheckBoxScriptPanel {
	private String kind;

	final InterceptionScriptsPage page;

	InterceptionScriptEditor(InterceptionScriptsPage page, String title, String kind) {
		super(title, page.scriptOptions, page.getProbeEditor().getSettingsHolder(), page.getProbeEditor().getEnumSetting(), page
				.getProbeEditor(), false);
		this.page = page;
		this.kind = kind;

		// Runs after kind is assigned, so anything build reads through getButtonName gets the kind
		// rather than null.
		build();
		styleComponent(this);
	}

	@Override
	protected String getButtonName() {
		return kind;
	}
}
