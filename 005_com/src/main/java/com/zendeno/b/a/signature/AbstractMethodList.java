/*
 * Holds an ordered list of method entries and persists it as child "method" elements of a settings
 * element, after the base settings. Reading clears the list and rebuilds one entry per child
 * through newEntry, so each subclass chooses the concrete entry type.
 */
package com.zendeno.b.a.signature;

import com.zendeno.settings.ConditionalSettings;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class AbstractMethodList<T extends MethodSpec> extends ConditionalSettings
{
  /**
   * Shared, not copied: getMethods returns this list itself and setMethods stores the caller's
   * list, so edits on either side show up here.
   */
  private List<T> methods = new ArrayList<T>();

  @Override
  protected boolean isEnabled()
  {
    return methods.isEmpty();
  }

  public List<T> getMethods()
  {
    return methods;
  }

  public void setMethods(List<T> methods)
  {
    this.methods = methods;
  }

  @Override
  public void writeSettings(Element parentElement)
  {
    super.writeSettings(parentElement);
    for (MethodSpec spec : methods)
    {
      Element scriptElement = new Element("method");
      spec.writeSettings(scriptElement);
      parentElement.addContent(scriptElement);
    }
  }

  @Override
  public void readSettings(Element parentElement)
  {
    super.readSettings(parentElement);
    methods.clear();
    for (Element scriptElement : parentElement.getChildren("method"))
    {
      T spec = newEntry();
      spec.readSettings(scriptElement);
      methods.add(spec);
    }
  }

  /**
   * Factory for a blank entry; readSettings calls it once per child element and then fills the
   * entry from that element.
   */
  public abstract T newEntry();

  public static String commonClassName(List<? extends MethodSpec> methods)
  {
    String res = null;
    for (MethodSpec spec : methods)
    {
      if (res == null)
      {
        res = spec.getSignature();
      }
      else
      {
        if (!res.equals(spec.getSignature()))
        {
          return null;
        }
      }
    }
    return res;
  }
}
