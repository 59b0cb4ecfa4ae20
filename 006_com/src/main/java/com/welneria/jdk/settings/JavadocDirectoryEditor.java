/*
 * Directory cell editor for the Javadoc column; its context key links that column to this editor's
 * registered factory.
 */
package com.welneria.jdk.settings;

import com.jidesoft.grid.EditorContext;

/**
 * Editor for javadoc directory.
 */
public class JavadocDirectoryEditor
    extends JdkEditorBase
{
    public static final EditorContext JAVADOC_DIRECTORY_CONTEXT = new EditorContext("javadocDirectory");

    protected String getChooserTitle()
    {
        return "Choose Javadoc Directory";
    }
}
