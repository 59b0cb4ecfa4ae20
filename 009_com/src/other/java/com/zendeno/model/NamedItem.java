/*
 * Keeps one name for a configuration item, taken from a subclass default, a constructor argument
 * or setName, and stores it in a config element under the "name" key.
 */
package com.zendeno.model;

import com.welneria.framework.model.Nameable;

import org.jdom2.Element;

/**
  * A NamedItem is a ConfigItem that has a name. It implements
  * a toString() method.
  */
public abstract class NamedItem extends ConfigItem implements Nameable
{
  private String name;

  public NamedItem()
  {
    // This runs before subclass fields are initialized, so createDefaultName must not depend on
    // them.
    name = createDefaultName();
  }

  public NamedItem(String aName)
  {
    name = aName;
  }

  protected abstract String createDefaultName();

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public void setName(String aName)
  {
    name = aName;
  }

  @Override
  public void writeConfig(Element aConfigElement)
  {
    writeString(aConfigElement, "name", name);
  }

  @Override
  public void readConfig(Element aConfigElement)
  {
    name = readString(aConfigElement, "name", name);
  }

  public void copyFrom(NamedItem other)
  {
    // Copies only the name.
    name = other.name;
  }

  @Override
  public String toString()
  {
    // Returns the name unchanged, so null if null was set.
    return name;
  }

}
