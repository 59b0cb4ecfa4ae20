/*
 * A grid row holding one trimmed text name, shown in the single column that the owning
 * ValueRowList returns from getType. Reads, writes and validation for that column go through the
 * name, and a real rename marks the owner modified. Validation rejects blank names and names
 * already present in the owner, but accepts an unchanged value.
 */
package com.welneria.framework.gui.grid.table;

import com.jidesoft.validation.ValidationResult;

public abstract class NamedRow<T extends Enum<T> & ColumnDef>
    extends EnumRow<T>
{
    private String name;
    private ValueRowList owner;

    public NamedRow(String name, ValueRowList owner)
    {
        this.name = name;
        this.owner = owner;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        // Trimming before the comparison makes " a" equal to a stored "a", so no modification is
        // reported; a null name throws NullPointerException here.
        name = name.trim();
        if (!(name.equals(this.name)))
        {
            // The owner is notified only when the trimmed name differs, before the field changes.
            this.owner.modified();
            this.name = name;
        }
    }

    protected ValueRowList getOwner()
    {
        return this.owner;
    }

    @Override
    protected Object getCellValue(T type)
    {
        if (type == this.owner.getType()) {
            return getName();
        }
        // Any other column throws, so subclasses must cover further columns themselves.
        throw new RuntimeException(type.toString());
    }

    @Override
    protected ValidationResult validateValue(Object oldValue, Object newValue, T type, AbstractGridPanel panel)
    {
        if (type == this.owner.getType()) {
            return validateEdit(oldValue, newValue);
        }
        // Columns other than the name column are never rejected here.
        return ValidationResult.OK;
    }

    @Override
    protected void setCellValue(Object value, T type)
    {
        if (type == this.owner.getType()) {
            setName((String)value);
        } else {
            throw new RuntimeException(type.toString());
        }
    }

    // Rejects empty values and values already present in the owning list
    private ValidationResult validateEdit(Object oldValue, Object newValue)
    {
        String newString = (String)newValue;
        String trim = newString.trim();
        if (trim.length() == 0) {
            return new ValidationResult(0, false, 1, "The value must not be empty.");
        }
        // The unchanged case is compared untrimmed and before the duplicate check, so keeping "a"
        // as "a" passes even though the owner already contains "a".
        if (newString.equals(oldValue)) {
            return ValidationResult.OK;
        }
        // containsValue matches the trimmed text exactly against stored names, so " x " collides
        // with an existing "x".
        boolean contains = this.owner.containsValue(trim);
        if (contains) {
            return new ValidationResult(0, false, 1, "This value has already been added.");
        }

        return ValidationResult.OK;
    }
}
