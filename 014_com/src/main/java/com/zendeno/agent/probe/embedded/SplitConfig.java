/*
 * Holds one setting, whether splitting is on (true by default), on top of what the parent class
 * reads, and moves it between an XML element and an external configuration object under the key
 * "splitting".
 */
package com.zendeno.agent.probe.embedded;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class SplitConfig extends Probe2
{
  private static final String SPLITTING_KEY = "splitting";

  private boolean splitting = true;

  public boolean isSplitting()
  {
    return splitting;
  }

  public void setSplitting(boolean splitting)
  {
    this.splitting = splitting;
  }

  @Override
  public void readSettings(XMLElement xml) throws IOException
  {
    super.readSettings(xml);

    // The current value is passed as the default, so an element without the attribute keeps true
    // or whatever was set before.
    splitting = xml.getBooleanAttribute(SPLITTING_KEY, splitting);
  }

  @Override
  public void readFrom(Object externalConfig)
  {
    // Unlike readSettings, a missing property falls back to "true" rather than the current value;
    // Boolean.parseBoolean turns any text other than a case-insensitive "true" into false.
    splitting = Boolean.parseBoolean(getProperty(externalConfig, SPLITTING_KEY, "true"));
  }

  @Override
  public void writeTo(Object externalConfig)
  {
    setProperty(externalConfig, SPLITTING_KEY, Boolean.toString(splitting));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SplitConfig that = (SplitConfig) o;

    // Only this field is compared, so parent settings never make two instances unequal; hashCode
    // (1 or 0) stays consistent with that.
    if (splitting != that.splitting) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return (splitting ? 1 : 0);
  }
}
