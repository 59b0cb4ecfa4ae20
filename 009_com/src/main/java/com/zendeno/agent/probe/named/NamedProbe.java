/*
 * Abstract named probe whose subclasses must pull a key name, key value, value name and value data
 * from an object.
 */
package com.zendeno.agent.probe.named;

public abstract class NamedProbe extends NamedProbeBase {
  public NamedProbe(String name) {
    super(name);
  }

  public abstract String getKeyName(Object object);
  public abstract Object getKeyValue(Object object);
  public abstract String getValueName(Object object);
  public abstract Object getValueData(Object object);
}
