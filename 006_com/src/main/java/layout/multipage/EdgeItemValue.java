/*
 * Pairs a port with a value; the second constructor takes its value from another ValueProvider, so
 * the copy shares that object.
 */
package layout.multipage;

import app.layout.BatchHolder;

class EdgeItemValue implements ValueProvider
{
  private BatchHolder item;
  private Object value;

  EdgeItemValue(BatchHolder item, Object value)
  {
    this.item = item;
    this.value = value;
  }

  EdgeItemValue(BatchHolder item, ValueProvider ei)
  {
    this.value = ei.getValue();
    this.item = item;
  }

  public Object getValue()
  {
    return value;
  }
}
