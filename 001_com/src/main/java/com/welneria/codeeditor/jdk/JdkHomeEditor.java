/*
 * Directory editor for the JDK home column. JdkColumn.JAVA_HOME names its EDITOR_CONTEXT, and the
 * chooser gets a localized title.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.grid.EditorContext;

public class JdkHomeEditor extends DirectoryChooserEditor {
    
    public static final EditorContext EDITOR_CONTEXT = new EditorContext("jdkHome");

    @Override
    protected String getChooserTitle() {
        return EditorMessages.getString("choose.jdk.home.dir.title");
    }    
}
