/*
 * Wraps one mutable JavaOptions as a row of the JDK table, mapping each JdkColumn to a getter, a
 * setter and a validation rule. Validation calls back to the owning table to check that names are
 * unique and to probe a home directory. Accepting a home already updates the JDK's version, JRE
 * flag and home, and may set its name, before setValue runs. A queued Swing task then repaints the
 * version cell.
 */
package com.welneria.jdk.settings;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.framework.gui.grid.editing.EnumExpandableRow;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.jidesoft.validation.ValidationResult;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * JDK table row.
 */
public class JdkEntryRow
    extends EnumExpandableRow
{
    /**
     * Package-private so that ValidateJdkTask can reach the table from the row.
     */
    JdkTableModel table;
    private JavaOptions jdk;

    /**
     * Constructor.
     *
     * @param jdk
     *        the modifiable JDK data
     * @param table
     *        the JDK table panel
     */
    public JdkEntryRow(JavaOptions jdk, JdkTableModel table)
    {
        this.jdk   = jdk;
        this.table = table;
    }

    public JavaOptions getJdk()
    {
        return jdk;
    }

    /**
     * Validate a single cell.
     */
    protected ValidationResult validate(Object originalValue, Object newValue, JdkColumn column, ExpandableTablePanel panel)
    {
        // Assumes a String value; the checks use a trimmed copy.
        String newString = ((String)newValue).trim();
        JdkColumn jdkColumn = (JdkColumn)column;

        switch (jdkColumn)
        {
            case NAME:
            {
                // A name that is blank after trimming is rejected. The duplicate check runs only
                // when the value changed, so keeping the row's own name passes, but renaming to
                // "JDK 17" fails if another row already has that name.
                if (newString.length() == 0)
                {
                    return new ValidationResult(0, false, 1, "Please enter a name for this JDK.");
                }
                else if (!newValue.equals(originalValue) && table.hasJdkNamed(newString))
                {
                    return new ValidationResult(0, false, 1, "This name already exists.");
                }
                else
                {
                    break;
                }
            }

            // Probing the home here changes the JDK as a side effect, even before the cell value
            // is committed.
            case JAVA_HOME:
            {
                if (newString.length() == 0)
                {
                    return new ValidationResult(0, false, 1, "Please enter a home directory of a JDK.");
                }
                else if (table.applyJavaHome(newString, jdk))
                {
                    // Queued with invokeLater so the version cell repaints after the current edit
                    // finishes.
                    SwingUtilities.invokeLater(new ValidateJdkTask(this));
                }
                else
                {
                    // applyJavaHome has already shown its own error dialog, so this result carries
                    // no message.
                    return new ValidationResult(0, false, 0);
                }

                break;
            }

            case JAVADOC_DIRECTORY:
                if (!newString.startsWith("http://") &&
                    (newString.length() > 0) &&
                    !new File(newString, "index.html").exists())
                {
                    return new ValidationResult(0, false, 1,
                                                "Please enter a valid Javadoc directory or URL for this JDK.");
                }

        }

        return ValidationResult.OK;
    }

    /**
     * Get the value of a cell.
     *
     * @param column
     *        column to get
     * @return cell value
     */
    protected Object getValue(Enum column)
    {
        JdkColumn jdkColumn = (JdkColumn)column;

        switch (jdkColumn)
        {
            case NAME:
            {
                return jdk.getName();
            }

            case JAVA_HOME:
            {
                return jdk.getJavaHome();
            }

            case JAVADOC_DIRECTORY:
            {
                return jdk.getJavadocDirectory();
            }

            case JAVA_VERSION:
            {
                return jdk.getVersion();
            }
        }

        // Reached only by a column the switch does not handle.
        throw new RuntimeException(column.toString());
    }

    /**
     * Set the value of a cell.
     *
     * @param column
     *        column to set
     * @param value
     *        new cell value
     */
    protected void setValue(Object value, Enum column)
    {
        JdkColumn jdkColumn = (JdkColumn)column;

        switch (jdkColumn)
        {
            case NAME:
            {
                jdk.setName((String)value);
                break;
            }

            case JAVA_HOME:
            {
                jdk.setJavaHome((String)value);
                break;
            }

            case JAVADOC_DIRECTORY:
            {
                jdk.setJavadocDirectory((String)value);
                break;
            }

            // JAVA_VERSION falls here, so that column is read-only through this method.
            default:
               throw new RuntimeException(column.toString());
        }
    }

    /**
     * Get the enum class.
     *
     * @return the enum class
     */
    protected Class getEnumClass()
    {
        return JdkColumn.class;
    }
}
