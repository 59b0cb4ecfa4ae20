package graphml.io;

/**
 * A simple class to hold a modifiable value. In addition it records whether
 * {@link #setValue(Object)} has been called.
 */
public class ValueHolder {
  private boolean modified;
  private Object value;

  /**
   * Creates a new instance of ValueHolder.
   */
  public ValueHolder() {
  }

  /**
   * Creates a new instance of ValueHolder with the given value
   */
  public ValueHolder(Object value) {
    // Setting a value here does not mark the holder as modified.
    this.value = value;
  }

  private void assignValue( Object value ) {
    this.value = value;
  }

  /**
   * Gets the value.
   */
  public Object getValue() {
    return value;
  }

  public boolean isModified()
  {
    return modified;
  }

  /**
   * Sets the value.
   */
  public void setValue( Object value ) {
    assignValue( value );
    // Once set, the flag stays true; setting the same value or null still counts as a
    // modification.
    if (!this.modified) {
      this.modified = true;
    }
  }
}
