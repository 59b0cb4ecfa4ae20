/*
 * Defines the four columns of the JDK table, each backed by a FieldDescriptor holding title,
 * width, value type and, for editable columns, the editor context declared by the matching path
 * editor class. toString returns the descriptor title, so the column heading doubles as the
 * constant's display text.
 */
package com.A.B.C.jdk;

import com.sylanex.widgets.grid.FieldDescriptor;
import com.sylanex.widgets.grid.FieldKey;

/**
 * JDK dialog fields.
 * 
 */
public enum JdkField implements FieldKey
{
	NAME(
		new FieldDescriptor().title("Name").width(60)
			.valueType(String.class)
			.context(JdkTablePanel.PLAIN_STRING_CONTEXT)
			.editable(true)),
										
	JAVA_HOME(
		new FieldDescriptor().title("Java Home Directory").width(200)
			.valueType(String.class)
			.context(JdkHomePathEditor.jdkHomeContext)
			.editable(true)),
										
	JAVADOC_DIRECTORY(
		new FieldDescriptor().title("Javadoc Directory").width(200)
			.valueType(String.class)
			.context(JavadocPathEditor.javadocContext)
			.editable(true)),
											
	/**
	 * Read-only: no editable flag, value type or context is set.
	 */
	JAVA_VERSION(
		new FieldDescriptor().title("Java Version").width(80));
										
	private JdkField(FieldDescriptor descriptor)
	{
		_descriptor = descriptor;
	}
	
	public FieldDescriptor getDescriptor()
	{
		return _descriptor;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	public String toString()
	{
		return _descriptor.getTitle();
	}
	
	private FieldDescriptor _descriptor;
}
