/*
 * Binds one JreInstall to a row of the JVM table. JvmColumn constants select which field each cell
 * reads and writes, and the Enum-typed overrides cast to JvmColumn and delegate to valueFor,
 * setValue and styleFor. Edits are validated first, and a new Java home is handed to the owning
 * JvmListPanel for checking before it is accepted.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.grid.editing.EnumExpandableRow;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.export.JreInstall;

import java.awt.Font;

/**
 * Table row bound to one JreInstall; a cell edit writes straight into that object.
 */
public class JvmRowModel extends EnumExpandableRow {
    /**
     * Shared by all rows: normalStyle keeps the default font, and boldStyle is made bold in the
     * static block below.
     */
    private static final CellStyle normalStyle = new CellStyle();
    private static final CellStyle boldStyle = new CellStyle();

    static {
        boldStyle.setFontStyle(Font.BOLD);
    }

    private JvmListPanel table;
    private JreInstall jvm;

    public JvmRowModel(JreInstall jvm, JvmListPanel table) {
        this.jvm = jvm;
        this.table = table;
    }

    public JreInstall getJvm() {
        return jvm;
    }

    protected CellStyle styleFor(JvmColumn column) {
        // The row whose home equals the panel's search directory is shown in bold in every column.
        if (table.getSearchDirectory().equals(jvm.getHome())) {
            return boldStyle;
        } else {
            return normalStyle;
        }
    }

    @Override
    protected ValidationResult validate(Object oldValue, Object newValue, Enum column, ExpandableTablePanel table) {
        // Blank names and blank homes are rejected with a message. A non-blank home is passed to
        // the panel's addJvmIfValid, and a false result rejects it without a message. JVM_MODE
        // edits pass unchecked.
        switch ((JvmColumn) column) {
            case NAME:
                if (((String) newValue).trim().length() == 0) {
                    return new ValidationResult(0, false, 1, "Please enter a name for the JVM.");
                }
                break;
            case JVM_HOME:
                String value = ((String) newValue).trim();
                if (value.length() == 0) {
                    return new ValidationResult(0, false, 1, "Please enter a directory for the JVM.");
                }
                // The method parameter named table hides the field, so this.table is needed to
                // reach the JvmListPanel.
                if (!this.table.addJvmIfValid(value, jvm)) {
                    return new ValidationResult(0, false, 0);
                }
                break;
        }
        return ValidationResult.OK;
    }

    protected Object valueFor(JvmColumn column) {
        switch (column) {
            case NAME:
                return jvm.getName();
            case JVM_HOME:
                return jvm.getJavaHome();
            case JVM_MODE:
                return jvm.getMode();
            default:
                // An unmapped column throws, so a new JvmColumn constant needs a case here and in
                // setValue.
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected void setValue(Object value, Enum column) {
        switch ((JvmColumn) column) {
            case NAME:
                jvm.setName((String) value);
                break;
            case JVM_HOME:
                jvm.setJavaHome((String) value);
                break;
            case JVM_MODE:
                jvm.setMode((ModeDefinition) value);
                break;
            default:
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected Class getEnumClass() {
        // Names JvmColumn as the enum whose constants are passed to the Enum-typed overrides
        // below.
        return JvmColumn.class ;
    }

    @Override
    protected CellStyle getCellStyle(Enum column) {
        return styleFor((JvmColumn) column);
    }

    @Override
    protected Object getValue(Enum column) {
        return valueFor((JvmColumn) column);
    }
}
