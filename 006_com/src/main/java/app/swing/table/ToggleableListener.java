package app.swing.table;

/**
 * Base for listeners that can be switched off while code updates a component. Subclasses must test
 * getEnabled in each handler, because this class does not filter events itself.
 */
class ToggleableListener
{
	/**
	 * The enabled flag determines if the listener is active
	 * or inactive.
	 * <p>This flag is true by default and is modified by calls
	 * to the <code>setEnabled</code> method.
	 * @see #setEnabled
	 */
	private boolean enabled;

	/**
	 * Creates an instance of ToggleableListener and sets its
	 * initial state to enabled.
	 */
	public ToggleableListener()
	{
		enabled = true;
	}
	
	/**
	 * Returns true if the listener is enabled and false
	 * otherwise.
	 * @return True if the listener is enabled.
	 */
	public boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * Sets the enabled state of the listener.
	 * @param enabled State of the listener.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
