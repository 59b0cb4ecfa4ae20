/*
 * Adapts one JvmConfig to a table row. getStoredValue and storeValue map each JvmColumn to a
 * config property, validateValue checks an edit before it is stored, and styleFor bolds the row
 * whose display name equals the panel's default JVM name.
 */
package com.zendeno.frontend.jvmsettings;

import com.grid.tree.EnumRow;
import com.grid.tree.ExpandableTablePane;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.frontend.jvmsettings.config.JvmConfig;
import com.zendeno.frontend.jvm.JvmMode;

import java.awt.Font;

public class JvmRow extends EnumRow<JvmColumn>
{
	private static final CellStyle PLAIN_STYLE = new CellStyle();
	private static final CellStyle BOLD_STYLE = new CellStyle();

	static
	{
		BOLD_STYLE.setFontStyle(Font.BOLD);
	}

	private JvmListPanel panel;
	private JvmConfig jvm;

	public JvmRow(JvmConfig jvm, JvmListPanel panel)
	{
		this.jvm = jvm;
		this.panel = panel;
	}

	public JvmConfig getJvm()
	{
		return jvm;
	}

	protected CellStyle styleFor(JvmColumn column)
	{
		// The style is computed on each call, so when setDefaultFromSelection fires row updates,
		// the bold style moves without the rows being rebuilt.
		if(panel.getDefaultJvmName().equals(jvm.getDisplayName()))
			return BOLD_STYLE;
		else
			return PLAIN_STYLE;
	}

	protected ValidationResult validateValue(Object oldValue, Object newValue, JvmColumn column, ExpandableTablePane pane)
	{
		switch(column)
		{
			case NAME:
			{
				String name = ((String)newValue).trim();
				// A name that is empty after trimming is rejected; for example, "  " fails.
				if(name.length() == 0)
					return new ValidationResult(0, false, 1, "Please enter a name for the JVM.");
			}
			break;

			case JVM_HOME:
			{
				String jvmHome = ((String) newValue).trim();

				if(jvmHome.length() == 0)
					return new ValidationResult(0, false, 1, "Please enter a directory for the JVM.");

				// Validating a home has side effects: on success the config already holds the new
				// home and may have had its name adjusted, and on failure the old home has been
				// restored.
				if(!panel.setAndValidateHome(jvmHome, jvm))
					return new ValidationResult(0, false, 0);
			}
			break;
		}

		return ValidationResult.OK;
	}

	protected Object getStoredValue(JvmColumn column)
	{
		switch(column)
		{
			case NAME:
				return jvm.getName();

			case JVM_HOME:
				return jvm.getHome();

			case JVM_MODE:
				return jvm.getMode();

			default:
				// Not reached for the three existing constants; any other value throws with the
				// column's header name.
				throw new RuntimeException(column.toString());
		}
	}

	protected void storeValue(Object value, JvmColumn column)
	{
		switch(column)
		{
			case NAME:
				jvm.setName((String)value);
				break;

			case JVM_HOME:
				jvm.setHome((String)value);
				break;

			case JVM_MODE:
				jvm.setMode((JvmMode)value);
				break;

			default:
				throw new RuntimeException(column.toString());
		}
	}

	protected Class<JvmColumn> getEnumType()
	{
		return JvmColumn.class;
	}
}
