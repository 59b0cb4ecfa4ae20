/*
 * Base for custom probe wizard pages, giving typed access to the owning CustomProbeEditor and its
 * probe, plus a shared blank-text check for checkbox script panels.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.zendeno.probe.CustomProbe;
import com.zendeno.frontend.scripts.editor.CheckBoxScriptPanel;
import com.zendeno.frontend.settings.triggers.editor.SavedPage;
import com.zendeno.frontend.probes.CustomProbeEditor;

public abstract class WizardPage extends SavedPage {
	protected WizardPage(CustomProbeEditor editor, String pageId) {
		super(editor, pageId);
	}

	public CustomProbeEditor getProbeEditor() {
		// Casts the wizard, so the page must belong to a CustomProbeEditor.
		return (CustomProbeEditor) getWizard();
	}

	protected CustomProbe getProbeDefinition() {
		return getProbeEditor().getProbe();
	}

	protected boolean validateScript(String pageId, CheckBoxScriptPanel scriptPanel, String purpose) {
		// An unchecked panel always passes, even when its text is blank.
		if (scriptPanel.isChecked()) {
			if (scriptPanel.getText().trim().isEmpty()) {
				if (!isShowing()) {
					showError(pageId);
				}
				promptForField(purpose, scriptPanel.getTextField());
				return false;
			}
		}
		return true;
	}
}
