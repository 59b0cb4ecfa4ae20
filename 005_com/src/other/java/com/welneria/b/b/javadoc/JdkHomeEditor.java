package com.welneria.b.b.javadoc;

import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.grid.EditorContext;

/**
 * Edits a JDK home directory by clicking a button to choose a directory
 */
public class JdkHomeEditor extends DirectoryEditorBase {
	/**
	 * Context key under which JdkTableModel registers this editor for the JAVA_HOME column.
	 */
	public static final EditorContext JDK_HOME_CONTEXT = new EditorContext("jdkHome");
	/**
	 * Gets the title to choose the directory for this type of JDK.
	 */
	@Override
	protected String getChooserTitle() {
		return EditorMessages.getString("choose.jdk.home.dir.title");
	}
}
