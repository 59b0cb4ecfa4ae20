/*
 * Table row for one JDK: getValue and setValue map each column to a property of the JDK object,
 * and validate checks an entry before it is accepted. In the dialog the JDK object is a copy, so
 * edits reach the environment only when the table's list is written back.
 */
package com.welneria.jdk.config;

import com.welneria.javaeditor.JavaCodeEditor;
import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.framework.gui.table.row.RowModel;
import com.welneria.framework.gui.table.row.RowTable;
import com.jidesoft.validation.ValidationResult;

import java.io.File;

import javax.swing.SwingUtilities;

public class JdkRow<C extends ClassPathBuilder>
	extends RowModel<JdkColumn>
{
	private JdkTable<C>	jdkTable;
	private C			jdk;

	public JdkRow(C jdk, JdkTable<C> jdkTable)
	{
		this.jdk = jdk;
		this.jdkTable = jdkTable;
	}

	public C getJdk()
	{
		return jdk;
	}

	@Override
	protected ValidationResult validate(Object oldValue, Object newValue, JdkColumn column,
		RowTable rowTable)
	{
		// Every validated column holds text; the trimmed form is used only for these checks.
		String s = (((String)newValue).trim());
		switch (column)
		{
			case NAME:
				if (s.length() == 0)
					return new ValidationResult(0, false,
						1, "Please enter a name for this JDK.");
				// The duplicate check runs only when the value changed, so re-confirming "JDK 17"
				// passes while renaming it to an existing "JDK 11" fails.
				if (!newValue.equals(oldValue) && jdkTable.hasJdkNamed(s))
					return new ValidationResult(0, false,
						1, "This name already exists.");
				break;
			case JAVA_HOME:
				if (s.length() == 0)
					return new ValidationResult(0, false,
						1, "Please enter a home directory of a JDK.");
				// validateJdkHome shows its own error message, so the result carries none; on
				// success it has already set version, JRE flag and home on this row's JDK.
				if (!jdkTable.validateJdkHome(s, jdk))
					return new ValidationResult(0, false,
						0);
				// Deferred so the version cell is refreshed after the current edit has been
				// processed.
				SwingUtilities.invokeLater(() -> {
					jdkTable.updateVersion(this);
				});
				break;
			case JAVADOC_DIRECTORY:
				// An empty entry and any URL pass; a local directory must contain index.html.
				if (!JavaCodeEditor.isUrl(s) && s.length() > 0
					&& !new File(s, "index.html").exists())
					return new ValidationResult(0, false,
						1, "Please enter a valid Javadoc directory or URL for this JDK.");
				break;
			default:
				break;
		}
		return ValidationResult.OK;
	}

	@Override
	protected Object getValue(JdkColumn column)
	{
		switch (column)
		{
			case NAME:
				return jdk.getName();
			case JAVA_HOME:
				return jdk.getHome();
			case JAVADOC_DIRECTORY:
				return jdk.getJavadocDirectory();
			case JAVA_VERSION:
				return jdk.getVersion();
		}
		// Only reached for a constant not handled above.
		throw new RuntimeException(column.toString());
	}

	@Override
	protected void setValue(Object value, JdkColumn column)
	{
		switch (column)
		{
			case NAME:
				jdk.setName((String)value);
				break;
			case JAVA_HOME:
				jdk.setHome((String)value);
				break;
			case JAVADOC_DIRECTORY:
				jdk.setJavadocDirectory((String)value);
				break;
			default:
				throw new RuntimeException(column.toString());
		}
	}

	@Override
	protected Class<JdkColumn> getColumnType()
	{
		return JdkColumn.class;
	}
}
