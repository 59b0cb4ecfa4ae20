/*
 * Base for wizard steps shown in a ConfigDialog. While an editable step is active, a ChangeGuard
 * is attached to it. Leaving or finishing the step writes its values, but only when the dialog
 * currently holds a configuration. A step is read-only when the dialog has no editor context, as
 * with frontend-created dialogs, or when the context is read-only.
 */
package com.zendeno.frontend.editor.base;

import com.welneria.framework.gui.ChangeGuard;
import com.welneria.framework.wizard.WizardStep;
import com.zendeno.frontend.dialogs.EditorContext;

abstract public class BaseConfigPanel extends WizardStep {

	private ChangeGuard guard;

	public BaseConfigPanel(ConfigDialog<?> configDialog, String title) {
		super(configDialog, title);

		initStep();

		guard = new ChangeGuard(this);
	}

	private ConfigDialog<?> getConfig() {
		return (ConfigDialog<?>) getDialog();
	}

	@Override
	public void activate() {
		super.activate();

		if (!isReadOnly()) {
			guard.attach();
		}
	}

	@Override
	public boolean leave() {
		if (getConfig().getConfig() != null) {
			saveValues();
		}

		if (!isReadOnly()) {
			guard.detach();
		}
		// leave never vetoes, and saveValues runs even for read-only steps when a config exists.
		return true;
	}

	@Override
	protected void setupComponents() {
		super.setupComponents();

		confirmButton.setEnabled(true);
	}

	public boolean isReadOnly() {
		EditorContext context = getConfig().getContext();
		return context == null || context.isReadOnly();
	}

	public String getTitle() {
		return getName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void refresh() {
		// nothing
	}

	@Override
	protected boolean canFinish() {
		return true;
	}

	@Override
	protected void finish() {
		if (getConfig().getConfig() != null) {
			saveValues();
		}
		super.finish();
	}
}
