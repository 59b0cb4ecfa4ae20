/*
 * Defines the three columns of the JVM table, each with a ColumnDefinition that gives header name,
 * preferred width, value type and frozen flag.
 */
package com.zendeno.frontend.jvmsettings;

import com.grid.tree.ColumnDefinition;
import com.grid.tree.ColumnSpec;
import com.zendeno.frontend.jvm.JvmMode;

public enum JvmColumn implements ColumnSpec
{
	NAME(new ColumnDefinition().setName("Name").setPreferredWidth(110).setType(String.class).setFrozen(true)),
	/**
	 * The editor context links this column to JvmHomeCellEditor, which JvmListPanel registers for
	 * String cells under that context only.
	 */
	JVM_HOME(new ColumnDefinition().setName("JVM Home Directory").setPreferredWidth(230).setType(String.class).setEditorContext(JvmHomeCellEditor.CONTEXT).setFrozen(true)),
	JVM_MODE(new ColumnDefinition().setName("JVM Mode").setPreferredWidth(110).setType(JvmMode.class).setFrozen(true));

	private ColumnDefinition descriptor;

	private JvmColumn(ColumnDefinition descriptor)
	{
		this.descriptor = descriptor;
	}

	public ColumnDefinition getColumnSpec()
	{
		return descriptor;
	}

	/**
	 * Returns the header name; for example, JVM_HOME gives "JVM Home Directory".
	 */
	public String toString()
	{
		return descriptor.getName();
	}
}
