package app.swing.table;

import javax.swing.JComponent;

/**
 * Tree node for a group. It has no editor component (getComponent throws), and it is always
 * read-only, visible and not required.
 */
final class ParentNode extends ElementContainer implements TreeNode2
{
	/**
	 * Provides access to the named property object
	 * that configures this group.
	 */
	private NamedProperty property;
	
	/**
	 * Current checkbox state of the group.  A value of
	 * true indicates the group is checked and false
	 * indicates the group is unchecked.
	 */
	private boolean checked;

	/**
	 * Creates an instance of ParentNode for the specified
	 * named property.
	 * @param property Named property object with settings
	 * for a container view component.
	 */
	public ParentNode(NamedProperty property)
	{
		this.property = property;
		Object value = property.get(NamedProperty.CHECK_STATE);
		if (value instanceof CheckedState)
		{
			checked = ((CheckedState)value).isChecked();
		}
		else
		{
			// Groups with no CheckedState start checked.
			checked = true;
		}
	}
	
	public JComponent getComponent()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public boolean isRequired()
	{
		return false;
	}

	public boolean isVisible()
	{
		return true;
	}
	
	public String getLabel()
	{
		return property.getName();
	}

	public Object getProperty(String key)
	{
		return property.get(key);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean flag)
	{
		// The local flag is always updated. It is written back only when the property holds a
		// CheckedState; otherwise the state lives only in this node.
		checked = flag;
		Object value = property.get(NamedProperty.CHECK_STATE);
		if (value instanceof CheckedState)
		{
			((CheckedState)value).setChecked(flag);
		}
	}
}
