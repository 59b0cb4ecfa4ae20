/*
 * Directory cell editor for the Java home column; JDK_HOME_CONTEXT links that column to it.
 */
package com.welneria.jdk.settings;

import com.jidesoft.grid.EditorContext;

/**
 * Editor for the JDK home directory.
 */
public class JdkHomeEditor
    extends JdkEditorBase
{
    public static final EditorContext JDK_HOME_CONTEXT = new EditorContext("jdkHome");

    protected String getChooserTitle()
    {
        return "Choose JDK home directory";
    }
}
