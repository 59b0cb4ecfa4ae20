package com.welneria.b.b.javadoc;

import com.welneria.script.editor.Editor;
import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.JavadocUrls;
import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.EnumRow;
import com.welneria.framework.listener.VersionUtil;
import com.jidesoft.validation.ValidationResult;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Represents a JDK in the table
 */
public class JdkRow<C extends JavadocConfig> extends EnumRow<JdkColumn> {
	/** Owner table */
	private JdkTableModel<C> table;
	/** Edited JDK */
	private C jdk;

	public JdkRow(C jdk, JdkTableModel<C> table) {
		this.jdk=jdk;
		this.table=table;
	}
	public C getJdk() {
		return jdk;
	}
	
	/**
	 * Validates input. The Javadoc directory is allowed to be empty.
	 * A JDK name may not duplicate an existing JDK name or be empty.
	 */
	@Override
	protected ValidationResult validateValue(Object oldValue, Object newValue, JdkColumn column, AbstractGridPanel treeTable) {
		// Every edited column holds a String. Values are checked after trimming, but the untrimmed
		// value is what gets stored.
		String value=((String)newValue).trim();
		switch (column) {
			case NAME :
				if (value.length()==0) {
					return new ValidationResult(0, false,
						1,
						"Please enter a name for this JDK."); //$NON-NLS-1$
				}
				// Keeping the same name is allowed. Any other name must not already be used by a
				// row.
				if (!newValue.equals(oldValue)
						&& table.hasJdkNamed(value)) {
					return new ValidationResult(0, false,
						1,
						"This name already exists."); //$NON-NLS-1$
				}
				break;
			case JAVA_HOME :
				if (value.length()==0) {
					return new ValidationResult(0, false,
						1,
						"Please enter a home directory of a JDK."); //$NON-NLS-1$);
				}
				// Success also sets the version, kind and home on jdk.
				if (!table.validateJdkHome(value, jdk)) {
					return new ValidationResult(0, false, 0);
				}
				// After edit refresh the Java version cell
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.refreshRow(JdkRow.this);
					}
				});
				break;
			case JAVADOC_DIRECTORY :
				// Empty is accepted. Otherwise the value must be a URL or a directory containing
				// index.html.
				if (!Editor.isUrl(value)
						&& value.length()>0
						&& !new File(value, "index.html").exists()) {
					return new ValidationResult(0, false,
						1,
						"Please enter a valid Javadoc directory or URL for this JDK.");//$NON-NLS-1$
				}
				break;
			default:
				break;
		}
		return ValidationResult.OK;
	}
	
	/** Gets the value for this column */
	@Override
	protected Object getCellValue(JdkColumn column) {
		switch (column) {
			// Field mapping: getUrl is the home, getName2 is the Javadoc location, getDirectory is
			// the version.
			case NAME: return jdk.getName();
			case JAVA_HOME: return jdk.getUrl();
			case JAVADOC_DIRECTORY: return jdk.getName2();
			case JAVA_VERSION: return jdk.getDirectory();
			default: throw new RuntimeException(column.toString());
		}
	}
	
	/** Sets the value for this row and column */
	@Override
	protected void setCellValue(Object value, JdkColumn column) {
		switch (column) {
			case NAME: jdk.setName((String)value); break;
			case JAVA_HOME: jdk.setUrl((String)value); break;
			case JAVADOC_DIRECTORY: jdk.setName2((String)value); break;
			default: throw new RuntimeException(column.toString());
		}
	}
    @Override
    protected Class<JdkColumn> getEnumType() {
        return JdkColumn.class;
    }
    
    /** Gets the default Javadoc location for the JDK's version, or the empty string if the version cannot be parsed */
    public String getVersion() {
		String s=jdk.getDirectory();
		try {
			// Only a NumberFormatException is caught, and it yields an empty Javadoc location.
			return JavadocUrls.forVersion(VersionUtil.parseVersion(s));
		} catch (NumberFormatException e) {
			return "";
		}
	}
    
    /** Sets the Javadoc directory to the default for the JDK's version */
    public void refreshVersion() {
    	jdk.setName2(getVersion());
    }
}
