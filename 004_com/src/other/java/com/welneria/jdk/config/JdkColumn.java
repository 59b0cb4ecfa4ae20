/*
 * Defines the four columns of the JDK table, each with a title and width; the three editable
 * string columns also name an editor context that selects a cell editor registered in JdkTable's
 * static block.
 */
package com.welneria.jdk.config;

import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.table.list.ColumnBuilder;
import com.welneria.framework.gui.table.list.ColumnSpec;

/**
 * The columns of the JDK table.
 */
public enum JdkColumn implements ColumnSpec {
  
  /**
   * Ordinals double as column indexes, as in JdkTable.addNewRow and refreshVersion, so reordering
   * the constants changes which cell those address.
   */
  NAME(new ColumnBuilder().title(GuiMessages.get("name.column"))
      .width(60).type(String.class)
      .editorContext(JdkTable.PLAIN_STRING_CONTEXT).editable(true)),

  JAVA_HOME(new ColumnBuilder().title(com.welneria.bundle.Messages.get("jdk.java.home.column"))
      .width(200).type(String.class)
      .editorContext(HomeDirectoryEditor.HOME_CONTEXT).editable(true)),

  JAVADOC_DIRECTORY(new ColumnBuilder().title(com.welneria.bundle.Messages.get("jdk.javadoc.directory.column"))
      .width(200).type(String.class)
      .editorContext(JavadocDirectoryEditor.JAVADOC_CONTEXT).editable(true)),

  /**
   * Has no type, editor context or editable(true); JdkRow.setValue has no case for it, and its
   * value comes from the located JVM.
   */
  JAVA_VERSION(new ColumnBuilder().title(com.welneria.bundle.Messages.get("jdk.java.version.column"))
      .width(80)),
  ;

//  -----------------------------------------------------------------------------------------

  private ColumnBuilder column;

//  -----------------------------------------------------------------------------------------
  
  private JdkColumn(ColumnBuilder builder) {
    this.column = builder;
  }

//  -----------------------------------------------------------------------------------------

  @Override
  public ColumnBuilder getColumn() {
    return column;
  }

  /**
   * Shown by its localized title.
   */
  @Override
  public String toString() {
    return column.getTitle();
  }

}
