/*
 * Defines the four columns of the JDK table, each with a title, a preferred width and auto-size
 * settings. The three string columns carry editor contexts that JdkTableModel maps to a plain text
 * editor, a home directory chooser and a Javadoc editor. JdkTableModel uses the constants'
 * ordinals as column indexes, so their declaration order is the column order.
 */
package com.welneria.b.b.javadoc;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;

public enum JdkColumn implements ColumnDef {
	NAME(new ColumnConfig().setTitle(Messages.getString("name.column"))
			.setPreferredWidth(60)
			.setValueType(String.class)
			.setEditorContext(JdkTableModel.PLAIN_STRING_CONTEXT)
			.setAutoSize(true)),
	JAVA_HOME(new ColumnConfig().setTitle(EditorMessages.getString("jdk.java.home.column"))
			.setPreferredWidth(200)
			.setValueType(String.class)
			.setEditorContext(JdkHomeEditor.JDK_HOME_CONTEXT)
			.setAutoSize(true)),
	JAVADOC_DIRECTORY(new ColumnConfig().setTitle(EditorMessages.getString("jdk.javadoc.directory.column"))
			.setPreferredWidth(200)
			.setValueType(String.class)
			.setEditorContext(JavadocEditor.JAVADOC_DIRECTORY_CONTEXT)
			.setAutoSize(true)),
	/**
	 * No value type or editor context is set here, and JdkRow's setCellValue throws for this
	 * column, so its value is only shown.
	 */
	JAVA_VERSION(new ColumnConfig().setTitle(EditorMessages.getString("jdk.java.version.column"))
			.setPreferredWidth(80));

	private final ColumnConfig config;
	JdkColumn(ColumnConfig _config) {
		config = _config;
	}
	@Override
	public ColumnConfig getConfig() {
		return config;
	}
	/** Returns the column title */
	@Override
	public String toString() {
		// The localized title is what the enum constant prints as.
		return config.getTitle();
	}
}
