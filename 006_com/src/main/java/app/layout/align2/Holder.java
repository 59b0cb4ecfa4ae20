package app.layout.align2;

/**
 * Holds a value, cached data and mode flags.
 */
public interface Holder {

    public static final byte MODE_TWO = 2;
    public static final byte MODE_ONE = 1;

    /**
     * Returns the individual data.
     *
     * @return The data.
     */
    public Object getValue();

    /**
     * Sets individual data.
     *
     * @param aValue The data.
     */
    public void setValue(Object aValue);

    /**
     * Returns cached data.
     *
     * @return The data.
     */
    public Object getCache();

    /**
     * Changes the value of a mode flag.
     *
     * @param aMode A mode setting.
     * @param aState The desired state.
     * @see #MODE_ONE
     */
    public void setFlag(byte aMode, boolean aState);

    /**
     * Tests a flag.
     *
     * @param aMode A mode setting.
     * @return Whether the mode is active.
     * @see #MODE_ONE
     */
    public boolean isFlag(byte aMode);
}
