package com.zendeno.frontend.jvmsettings;

import com.welneria.framework.gui.table.columns.ColumnTableModel;
import com.welneria.framework.gui.table.columns.ValidationContext;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.export.JreInstall;

/**
 * One row of a JvmListPanel. The JVMs of the settings are JreInstall configurations; a renamed
 * row renames its JVM, and a name is required and must not be used by another row of the panel.
 */
public class JvmRow extends ColumnTableModel<JvmColumn>
{
    private final JreInstall jvmInfo;
    private final JvmListPanel owner;

    public JvmRow(JvmInfo jvmInfo, JvmListPanel owner)
    {
        this.jvmInfo = (JreInstall)jvmInfo;
        this.owner = owner;
    }

    public JreInstall getJvmInfo()
    {
        return jvmInfo;
    }

    @Override
    protected ValidationResult validateValue(Object oldValue, Object value, JvmColumn column, ValidationContext context)
    {
        if (column == JvmColumn.NAME)
        {
            String name = value == null ? "" : ((String)value).trim();
            if (name.isEmpty())
            {
                return new ValidationResult(0, false, 1, "Please enter a name for the JVM.");
            }
            for (JvmRow row : owner.getRows())
            {
                if (row != this && row.getJvmInfo().getName().equals(name))
                {
                    return new ValidationResult(0, false, 1, "Another JVM is already named \"" + name + "\".");
                }
            }
        }
        return ValidationResult.OK;
    }

    @Override
    protected Object getValue(JvmColumn column)
    {
        switch (column)
        {
            case NAME:
                return jvmInfo.getName();
            case JVM_HOME:
                return jvmInfo.getJavaHome();
            case VERSION:
                return jvmInfo.getVersion();
            default:
                throw new IllegalArgumentException(column.toString());
        }
    }

    @Override
    protected void setValue(Object value, JvmColumn column)
    {
        if (column == JvmColumn.NAME)
        {
            jvmInfo.setName(((String)value).trim());
            owner.modified();
        }
    }

    @Override
    protected Class<JvmColumn> getColumnClass()
    {
        return JvmColumn.class;
    }
}
