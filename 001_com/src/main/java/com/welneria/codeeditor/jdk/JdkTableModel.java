/*
 * Row model for one JDK in the JDK table. It maps each JdkColumn to a getter or setter of the
 * wrapped EditorModel and checks edited values before they are stored. Validation asks the owning
 * JdkTable whether a name is already taken and whether a home directory applies to this JDK. After
 * a valid home, it refreshes the stored version and the version cell.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.VersionFormatter;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.gui.table.columns.ValidationContext;
import com.welneria.framework.util.Platform;
import com.jidesoft.validation.ValidationResult;

import java.io.File;

import javax.swing.SwingUtilities;

public class JdkTableModel<C extends EditorModel> extends ColumnTableModel<JdkColumn> {

    private JdkTable<C> jdkTable;
    private C jdk;

    public JdkTableModel(C jdk, JdkTable<C> jdkTable) {
        this.jdk = jdk;
        this.jdkTable = jdkTable;
    }

    @Override
    protected ValidationResult validateValue(Object row, Object value, JdkColumn column, ValidationContext context) {
        // The checks use the trimmed text, so a name made only of spaces counts as empty.
        String s = ((String)value).trim();
        switch(column) {
            case NAME:
                if(s.isEmpty())
                    return new ValidationResult(0, false, 1, "Please enter a name for this JDK.");
                else if(!value.equals(row) && jdkTable.containsJdk(s))
                    return new ValidationResult(0, false, 1, "This name already exists.");
                break;
            case JAVA_HOME:
                if(s.isEmpty())
                    return new ValidationResult(0, false, 1, "Please enter a home directory of a JDK.");
                else if(!jdkTable.applyJdkDirectory(s, jdk))
                    return new ValidationResult(0, false, 0);
                // Deferred with invokeLater, so the version is worked out again and its cell
                // redrawn after the current validation has returned.
                SwingUtilities.invokeLater(() -> { updateVersion(); jdkTable.refreshVersionCell(this); });
                break;
            case JAVADOC_DIRECTORY:
                // directories must contain an index.html; URLs are not checked here
                if(!BaseCodeEditor.isHttpUrl(s)) {
                    if(s.isEmpty())
                        break;
                    File indexFile = new File(s, "index.html");
                    if(!indexFile.exists())
                        return new ValidationResult(0, false, 1, "Please enter a valid Javadoc directory or URL for this JDK.");
                }
                break;
        }
        return ValidationResult.OK;
    }

    @Override
    protected Object getValue(JdkColumn column) {
        switch(column) {
            case NAME:
                return jdk.getName();
            case JAVA_HOME:
                return jdk.getHomePath();
            case JAVADOC_DIRECTORY:
                return jdk.getJavadocDirectory();
            case JAVA_VERSION:
                return jdk.getVersion();
        }
        return null;
    }

    @Override
    protected void setValue(Object value, JdkColumn column) {
        switch(column) {
            case NAME:
                jdk.setName((String)value);
                break;
            case JAVA_HOME:
                jdk.setHomePath((String)value);
                break;
            case JAVADOC_DIRECTORY:
                jdk.setJavadocDirectory((String)value);
                break;
            default:
                // Only the three editable columns can be set; JAVA_VERSION or any other column
                // throws an exception carrying its title.
                throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected Class<JdkColumn> getColumnClass() {
        return JdkColumn.class;
    }

    public C getJdk() {
        return jdk;
    }

    public String getFormattedVersion() {
        String version = jdk.getVersion();
        // A version that fails number parsing formats as an empty string instead of throwing.
        // updateVersion then stores this formatted form back into the JDK in place of the raw
        // text.
        try {
            return VersionFormatter.format(Platform.parseJavaVersion(version));
        }
        catch(NumberFormatException ex) {
            return "";
        }
    }

    public void updateVersion() {
        jdk.setVersion(getFormattedVersion());
    }
}
