/*
 * Path editor for the Javadoc column, registered by JdkTable under JAVADOC_CONTEXT.
 */
package com.welneria.jdk.config;

import com.jidesoft.grid.EditorContext;

public class JavadocDirectoryEditor
	extends AbstractPathEditor
{
	public static final EditorContext JAVADOC_CONTEXT = new EditorContext("javadocDirectory");

	@Override
	protected String getChooserTitle()
	{
		return "Choose Javadoc Directory";
	}
}
