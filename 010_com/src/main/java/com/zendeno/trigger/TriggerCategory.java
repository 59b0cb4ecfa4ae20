/*
 * Groups trigger action types into labelled categories; each label is looked up from MessageBundle
 * once, when the enum is initialized.
 */
package com.zendeno.trigger;

import com.zendeno.backend.MessageBundle;

/**
 * Categories for trigger actions.
 *
 */
public enum TriggerCategory {
	RECORDING(MessageBundle.getMessage("action.category.recording")), TRIGGER_DUMPS(MessageBundle.getMessage("action.category.dumps")),
	SAVING(MessageBundle.getMessage("action.category.saving")), METHOD_RELATED(MessageBundle.getMessage("action.category.method.related")),
	EXECUTION(MessageBundle.getMessage("action.category.execution")), GENERAL(MessageBundle.getMessage("action.category.general"));

	private final String label;

	private TriggerCategory(String label) {
		this.label = label;
	}

	/**
	 * Pairs the category label with the action type's display name, e.g. {RECORDING label,
	 * START_RECORDING display name}.
	 */
	public String[] toArray(ActionType actionType) {
		return new String[] { label, actionType.toString() };
	}

	@Override
	public String toString() {
		return label;
	}
}
