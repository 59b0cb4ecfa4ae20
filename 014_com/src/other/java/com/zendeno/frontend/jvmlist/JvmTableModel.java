/*
 * One table row backed by a JreInstall, mapping each JvmColumn to the installation's name, Java
 * home or mode for reading, editing and validation. The row whose JVM id equals the panel's
 * current name is drawn in bold. Validation rejects blank names and homes and, for the home
 * column, lets the panel check the directory against the JVM.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.list.table.EditContext;
import com.welneria.framework.gui.list.table.EnumTableRow;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.export.JreInstall;
import com.zendeno.jvm.ModeDefinition;

import java.awt.Font;

public class JvmTableModel extends EnumTableRow<JvmColumn> {

  private static final CellStyle NORMAL_STYLE = new CellStyle();
  private static final CellStyle BOLD_STYLE = new CellStyle();

  static {
    BOLD_STYLE.setFontStyle(Font.BOLD);
  }

  private JvmListPanel jreTable;
  private JreInstall jvm;

  public JvmTableModel(JreInstall jvm, JvmListPanel jreTable) {
    this.jvm = jvm;
    this.jreTable = jreTable;
  }

  public JreInstall getJvm() {
    return jvm;
  }

  @Override
  protected CellStyle getCellStyle(JvmColumn column) {
    if (jreTable.getCurrentName().equals(jvm.getId())) {
      return BOLD_STYLE;
    }
    return NORMAL_STYLE;
  }

  @Override
  protected ValidationResult validate(Object oldValue, Object newValue, JvmColumn column, EditContext context) {
    switch (column) {
      case NAME:
        String name = (String)newValue;
        // Whitespace-only names count as empty.
        if (name.trim().length() == 0) {
          return new ValidationResult(0, false, 1, "Please enter a name for the JVM.");
        }
        break;
      case JVM_HOME:
        // The home is trimmed before the checks, and setHomeAndValidate receives the trimmed path.
        // A false result rejects the edit with a ValidationResult that carries no message.
        String jvmHome = ((String)newValue).trim();
        if (jvmHome.length() == 0) {
          return new ValidationResult(0, false, 1, "Please enter a directory for the JVM.");
        }
        if (!jreTable.setHomeAndValidate(jvmHome, jvm)) {
          return new ValidationResult(0, false, 0);
        }
    }
    return ValidationResult.OK;
  }

  @Override
  protected Object getValue(JvmColumn column) {
    switch (column) {
      case NAME:
        return jvm.getName();
      case JVM_HOME:
        return jvm.getJavaHome();
      case JVM_MODE:
        return jvm.getMode();
      default:
        // An unhandled column throws, with its header name as the message.
        throw new RuntimeException(column.toString());
    }
  }

  @Override
  protected void setValue(Object newValue, JvmColumn column) {
    switch (column) {
      case NAME:
        jvm.setName((String) newValue);
        break;
      case JVM_HOME:
        jvm.setJavaHome((String) newValue);
        break;
      case JVM_MODE:
        jvm.setMode((ModeDefinition)newValue);
        break;
      default:
        throw new RuntimeException(column.toString());
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Class<JvmColumn> getColumnType() {
    return JvmColumn.class;
  }

}
