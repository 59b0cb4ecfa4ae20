/*
 * A named, identifiable collection of triggers that can be saved as XML and copied into a
 * TriggerLog.
 */
package com.zendeno.trigger;

import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ValueListHolder;

import org.jdom2.Element;

public class TriggerSet extends TriggerContainer implements ValueListHolder<Trigger>
{
  private final static String ID_KEY = "id";
  private final static String NAME_KEY = "name";

  private String id = null;
  private String name = "";

  @Override
  public String getKey()
  {
    // The id is created from ConfigManager on the first call and then kept, so writeTo assigns and
    // stores an id for a set that had none, and later calls return that same id.
    if (id == null)
      id = ConfigManager.getInstance().newSessionId();
    return id;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void setName(final String name)
  {
    this.name = name;
  }

  @Override
  public void writeTo(final Element element)
  {
    super.writeTo(element);

    writeAttribute(element, ID_KEY, getKey());
    writeAttribute(element, NAME_KEY, name);
  }

  @Override
  public void readFrom(final Element element)
  {
    super.readFrom(element);

    id = readString(element, ID_KEY, id);
    name = readString(element, NAME_KEY, name);
  }

  @Override
  public String toString()
  {
    return name;
  }

  public void addToLog(TriggerLog triggerLog)
  {
    // copies the triggers through an XML round trip so the log gets independent instances
    String xmlString = toXmlString();
    TriggerSet clone = new TriggerSet();
    clone.fromXmlString(xmlString);
    // setValues replaces the log's whole list with the clone's, so triggers already in the log are
    // dropped rather than appended to.
    triggerLog.setValues(clone.getValues());
  }
}
