/*
 * One row of the JVM table, wrapping a JvmConfiguration and mapping each JvmColumn to its getter
 * and setter. Validation runs before a value is stored: blank names and homes are refused, and a
 * new home is checked through the owning JvmListPanel. The panel also supplies the current JVM
 * name, which decides between a bold and a plain cell style.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.model.jvm.JvmMode;
import com.zendeno.settings.JvmConfiguration;
import com.sylanex.base.widgets.table.AbstractRow;
import com.sylanex.base.widgets.table.AbstractTablePanel;

import java.awt.Font;

public class JvmTableModel extends AbstractRow<JvmColumn> {

    /**
     * Shared by all rows; only the bold style is changed from the default.
     */
    private static final CellStyle plainStyle = new CellStyle();
    private static final CellStyle boldStyle = new CellStyle();
    static {
        boldStyle.setFontStyle(Font.BOLD);
    }

    private JvmListPanel jvmPanel;
    private JvmConfiguration jvm;

    public JvmTableModel(JvmConfiguration jvm, JvmListPanel jvmPanel) {
        this.jvm = jvm;
        this.jvmPanel = jvmPanel;
    }

    public JvmConfiguration getJvm() {
        return jvm;
    }

    @Override
    protected CellStyle getCellStyle(JvmColumn column) {
        if (jvmPanel.getCurrentJvmName().equals(jvm.getId())) {
            return boldStyle;
        }
        return plainStyle;
    }

    @Override
    protected ValidationResult validate(Object oldValue, Object newValue, JvmColumn column, AbstractTablePanel context) {
        switch(column) {
            case NAME:
                if (((String)newValue).trim().length() == 0) {
                    return new ValidationResult(0, false, 
                            1, "Please enter a name for the JVM.");
                }
                break;
            case JVM_HOME:
                // Trimmed before the test, so a value of only spaces counts as empty.
                String jvmHome = ((String)newValue).trim();
                if (jvmHome.length() == 0) {
                    return new ValidationResult(0, false,
                            1, "Please enter a directory for the JVM.");
                }

                // validateJvm sets the home and runs the checker, which reports problems itself
                // when a parent component is present, so this result carries no message.
                if (!jvmPanel.validateJvm(jvmHome, jvm)) {
                    return new ValidationResult(0, false, 0);
                }
        }
        return ValidationResult.OK;
    }

    @Override
    protected Object getValue(JvmColumn column) {
        switch(column) {
            case NAME:
                return jvm.getDisplayName();
            case JVM_HOME:
                return jvm.getJvmHome();
            case JVM_MODE:
                return jvm.getMode();
            // Each column needs a case here and in setValue; an unmatched one throws with the
            // column's name.
            default:
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected void setValue(Object value, JvmColumn column) {
        switch(column) {
            case NAME:
                jvm.setDisplayName((String)value);
                break;
            case JVM_HOME:
                jvm.setJvmHome((String)value);
                break;
            case JVM_MODE:
                jvm.setMode((JvmMode)value);
                break;
            default:
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected Class<JvmColumn> getColumnType() {
        return JvmColumn.class;
    }
}
