package com.zendeno.trigger;

import com.welneria.codeeditor.core.CodeEditorException;
import com.zendeno.config.ConfigItem;
import com.zendeno.config.output.OutputWriter;

import java.io.IOException;

/**
 * An action to be executed when a trigger is fired.
 * 
 */
public abstract class TriggerAction extends ConfigItem {
	private String name;

	/**
	 * The name becomes the XML element name for this action, so it must be a valid element name
	 * and match the key that ActionType.fromName looks up.
	 */
	protected TriggerAction(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the configuration element used to store this action.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns <code>true</code> if <code>s</code> does not consist solely of
	 * whitespace.
	 */
	protected boolean isNonBlank(String s) {
		// Throws a NullPointerException on null; an empty string counts as blank.
		return !s.trim().isEmpty();
	}

	/**
	 * Executes this action. Does nothing by default.
	 */
	public void execute(OutputWriter outputWriter) throws IOException, CodeEditorException {
	}
}
