package com.A.B.C.jdk;

import com.jidesoft.grid.EditorContext;

/**
 * File or URL path editor for the Javadoc directory field. 
 * 
 */
public class JavadocPathEditor extends JdkPathEditor
{
	/**
	 * Title of the chooser opened by the browse button for Javadoc paths.
	 */
	protected String getDialogTitle()
	{
		return "Choose Javadoc Directory";
	}
	
	/**
	 * The editor context object.
	 */
	public final static EditorContext javadocContext = new EditorContext("javadocDirectory");
}
