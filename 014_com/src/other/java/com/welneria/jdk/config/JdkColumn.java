/*
 * Defines the columns of the JDK table, each carrying a title, a width, and for editable columns a
 * type and an editor context. JdkRow switches on these constants, and their ordinals serve as
 * table column indices in JdkTable.
 */
package com.welneria.jdk.config;

import com.welneria.framework.gui.table.row.ColumnDefinition;
import com.welneria.framework.gui.table.row.ColumnSpec;

public enum JdkColumn implements ColumnSpec
{
	/**
	 * JAVA_VERSION sets no editor and is not marked editable, so it only displays the version
	 * detected from the home directory.
	 */
	NAME(new ColumnDefinition().title("Name").width(60).type(String.class).editor(JdkTable.PLAIN_STRING_CONTEXT)
		.editable(true)), JAVA_HOME(new ColumnDefinition().title("Java Home Directory").width(200).type(String.class)
		.editor(JavaHomeEditor.CONTEXT).editable(true)), JAVADOC_DIRECTORY(new ColumnDefinition()
		.title("Javadoc Directory").width(200).type(String.class).editor(JavadocDirectoryEditor.JAVADOC_CONTEXT)
		.editable(true)), JAVA_VERSION(new ColumnDefinition().title("Java Version").width(80));

	private ColumnDefinition	descriptor;

	private JdkColumn(ColumnDefinition descriptor)
	{
		this.descriptor = descriptor;
	}

	@Override
	public ColumnDefinition getDescriptor()
	{
		return descriptor;
	}

	@Override
	public String toString()
	{
		// Returns the title, which is also the text of the exceptions JdkRow throws for an unknown
		// column.
		return descriptor.getTitle();
	}
}
