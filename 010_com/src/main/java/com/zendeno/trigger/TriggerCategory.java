package com.zendeno.trigger;

import com.zendeno.config.Messages;

/**
 * Categories for trigger actions.
 *
 */
public enum TriggerCategory {
	RECORDING(Messages.getString("action.category.recording")), TRIGGER_DUMPS(Messages.getString("action.category.dumps")),
	SAVING(Messages.getString("action.category.saving")), METHOD_RELATED(Messages.getString("action.category.method.related")),
	EXECUTION(Messages.getString("action.category.execution")), GENERAL(Messages.getString("action.category.general"));

	private final String label;

	private TriggerCategory(String label) {
		this.label = label;
	}

	/**
	 * Returns a two-element array of this category's label followed by the action type's display
	 * name, in that order.
	 */
	public String[] toArray(ActionType actionType) {
		return new String[] { label, actionType.toString() };
	}

	@Override
	public String toString() {
		return label;
	}
}
