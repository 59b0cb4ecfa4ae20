/*
 * Path editor for the Java home column, registered by JdkTable under CONTEXT.
 */
package com.welneria.jdk.config;

import com.jidesoft.grid.EditorContext;

public class JavaHomeEditor
	extends AbstractPathEditor
{
	public static final EditorContext	CONTEXT	= new EditorContext("jdkHome");

	@Override
	protected String getChooserTitle()
	{
		return "Choose JDK home directory";
	}
}
