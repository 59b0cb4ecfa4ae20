/*
 * Defines the three editable columns of the JRE table, each with header name, width and value
 * type. The Java home column is bound to JvmHomeEditor's editor context, and toString yields the
 * header name, which JreConfigDialog quotes in its help text.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.list.table.ColumnDefinition;
import com.welneria.framework.gui.list.table.ColumnSpec;
import com.zendeno.jvm.ModeDefinition;

public enum JvmColumn implements ColumnDefinition {

  NAME(new ColumnSpec().withName("Name")
      .withWidth(110)
      .withType(String.class)
      .withEditable(true)),

  JVM_HOME(new ColumnSpec().withName("Java Home Directory")
      .withWidth(230)
      .withType(String.class)
      .withEditorContext(JvmHomeEditor.JVM_HOME_CONTEXT)
      .withEditable(true)),

  JVM_MODE(new ColumnSpec().withName("JVM Mode")
      .withWidth(110)
      .withType(ModeDefinition.class)
      .withEditable(true));

  private ColumnSpec spec;

  private JvmColumn(ColumnSpec spec) {
    this.spec = spec;
  }

  @Override
  public ColumnSpec getSpec() {
    return spec;
  }

  @Override
  public String toString() {
    return spec.getName();
  }

}
