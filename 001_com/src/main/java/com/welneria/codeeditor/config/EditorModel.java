package com.welneria.codeeditor.config;

import com.welneria.framework.model.ModelElement;

/**
 * Model of an editor configuration entry, with display names and a JDK label.
 */
public interface EditorModel extends ModelElement {
	String getId();

	String getEditorName();

	void setEditorName(String editorName);

	String getFullEditorName();

	void setFullEditorName(String fullEditorName);

	String getJdkLabel();

	void setJdkLabel(String jdkLabel);

	/**
	 * Marks a value that the user set explicitly.
	 */
	boolean isManuallySet();

	void setManuallySet(boolean manuallySet);

	EditorModel copy();
}
