package com.welneria.jdk.config;

import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.grid.EditorContext;

/**
 * An editor for JDK home directories using the install4j directory chooser.
 */
public class HomeDirectoryEditor extends DirectoryEditor {

  /**
   * This context ties String cells in the Java home column to this editor through the registration
   * in JdkTable.
   */
  public static final EditorContext HOME_CONTEXT = new EditorContext("jdkHome");

  @Override
  protected String getChooserTitle() {
    return EditorMessages.getString("choose.jdk.home.dir.title");
  }

}
