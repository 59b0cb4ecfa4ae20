package com.zendeno.model;

import com.welneria.framework.model.Identifiable;

import org.jdom2.Element;

/**
  * An IdentifiedItem is a NamedItem that has a unique ID. The ID is
  * generated on first access if none has been set.
  */
public abstract class IdentifiedItem extends NamedItem implements Identifiable, Cloneable
{
  private static final String ID_KEY = "id";

  private String id = null;

  @Override
  public String getId()
  {
    if (id == null)
      id = Configuration.getInstance().generateId();

    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public void writeConfig(Element aConfigElement)
  {
    super.writeConfig(aConfigElement);
    // Uses getId() rather than the field, so writing an item that never had an ID assigns and
    // saves a new one.
    writeString(aConfigElement, ID_KEY, getId());
  }

  @Override
  public void readConfig(Element aConfigElement)
  {
    super.readConfig(aConfigElement);
    // The current id is passed as the default, so a config without an "id" entry leaves it
    // unchanged.
    id = readString(aConfigElement, ID_KEY, id);
  }

  @Override
  public String toString()
  {
    String superToString = super.toString();
    // An empty name falls back to the raw id field, which is still null if no ID was ever set or
    // generated.
    if (superToString.isEmpty())
      return id;
    return superToString;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The copy keeps the same id as the original.
    return super.clone();
  }
}
