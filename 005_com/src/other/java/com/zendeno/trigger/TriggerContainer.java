/*
 * Holds an ordered list of triggers and persists each as a child element named by the trigger's
 * key, after the parent class's own settings.
 */
package com.zendeno.trigger;

import com.zendeno.settings.ConditionalSettings;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class TriggerContainer extends ConditionalSettings
{
  private List<Trigger> triggers = new ArrayList<>();

  protected TriggerContainer()
  {
  }

  public List<Trigger> getValues()
  {
    return triggers;
  }

  /**
   * Stores the given list itself, so later reads clear and refill the caller's list.
   */
  public void setValues(final List<Trigger> triggers)
  {
    this.triggers = triggers;
  }

  @Override
  public void writeSettings(final Element element)
  {
    super.writeSettings(element);
    for (Trigger trigger : triggers)
    {
      Element triggerElement = new Element(trigger.getKey());
      trigger.writeSettings(triggerElement);
      element.addContent(triggerElement);
    }
  }

  @Override
  public void readSettings(final Element element)
  {
    super.readSettings(element);
    // The list is cleared first, so reading replaces rather than merges; children whose name maps
    // to no TriggerType are skipped.
    triggers.clear();
    for (Element triggerElement : element.getChildren())
    {
      TriggerType type = TriggerType.findByKey(triggerElement.getName());
      if (type == null)
        continue;
      Trigger trigger = type.createTrigger();
      trigger.readSettings(triggerElement);
      triggers.add(trigger);
    }
  }

  @Override
  protected boolean isDefault()
  {
    return triggers.isEmpty();
  }
}
