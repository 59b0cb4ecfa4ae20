package com.welneria.codeeditor.config;

import com.welneria.framework.filedialog.Named;
import com.welneria.framework.model.ModelElement;

/**
 * Model of an editor configuration entry, with display names and a JDK label.
 */
public interface EditorModel extends ModelElement, Named {
	String getId();

	String getEditorName();

	void setEditorName(String editorName);

	String getFullEditorName();

	void setFullEditorName(String fullEditorName);

	String getJdkLabel();

	/** The name this JDK is listed under. */
	String getName();

	void setName(String name);

	/** The home directory of this JDK. */
	String getHomePath();

	void setHomePath(String homePath);

	/** The Javadoc of this JDK: a directory or an http(s) URL; empty if none is configured. */
	String getJavadocDirectory();

	void setJavadocDirectory(String javadocDirectory);

	/** True if the home directory holds a JRE rather than a JDK. */
	boolean isJre();

	void setJre(boolean jre);

	/** The Java version of this JDK, for example "17.0.2". */
	String getVersion();

	void setVersion(String version);

	void setJdkLabel(String jdkLabel);

	/**
	 * Marks a value that the user set explicitly.
	 */
	boolean isManuallySet();

	void setManuallySet(boolean manuallySet);

	EditorModel copy();
}
