package com.A.B.C.jdk;

import com.jidesoft.grid.EditorContext;

/**
 * File path editor for the JDK home directory field. 
 * 
 */
public class JdkHomePathEditor extends JdkPathEditor
{
	/**
	 * Title of the chooser opened by the browse button for JDK homes.
	 */
	protected String getDialogTitle()
	{
		return "Choose JDK home directory";
	}

	/**
	 * The editor context object.
	 */
	public final static EditorContext jdkHomeContext = new EditorContext("jdkHome");
}
