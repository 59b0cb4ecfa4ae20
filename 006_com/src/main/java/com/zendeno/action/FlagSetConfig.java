/*
 * Keeps the set of enabled DataCategory values for a trigger action. It stores the set in XML as
 * one child element per category, named by the category's XML name and carrying an enabled
 * attribute. Subclasses can override loadCategory and saveCategory to handle more attributes on
 * the same element.
 */
package com.zendeno.action;

import java.util.EnumSet;

import org.jdom2.Element;

import com.zendeno.trigger.TriggerAction;

public abstract class FlagSetConfig extends TriggerAction {

  private EnumSet enabledCategories;

  protected FlagSetConfig(String name) {
    this(name, null);
  }

  protected FlagSetConfig(String triggerName, EnumSet enabledCategories) {
    super(triggerName);
    // A null set becomes an empty one, so every category starts disabled; a non-null set is stored
    // as given.
    this.enabledCategories = enabledCategories == null ? 
      EnumSet.noneOf(DataCategory.class) : enabledCategories;
  }

  public boolean isEnabled(DataCategory category) {
    return enabledCategories.contains(category);
  }

  public void setEnabled(DataCategory category, boolean value) {
    boolean changed;
    if (value)
      changed = enabledCategories.add(category);
    else
      changed = enabledCategories.remove(category);
    // Only an actual change fires a notification, with the opposite of value as the old state, so
    // enabling a category that is already enabled stays silent.
    if (changed)
      notifyBooleanChange("enabled", !value, value);
  }

  @Override
  public void readSettings(Element e) {
    super.readSettings(e);

    for (DataCategory category : DataCategory.values()) {
      Element categoryElement = e.getChild(category.getXmlName());
      if (categoryElement != null)
        loadCategory(categoryElement, category);
    }
  }

  protected void loadCategory(Element categoryElement, DataCategory category) {
    // This only adds: a category whose element says false or has no enabled attribute keeps
    // whatever state it had before.
    if (readBoolean(categoryElement, "enabled", false))
      enabledCategories.add(category);
  }

  @Override
  public void writeSettings(Element e) {
    super.writeSettings(e);
    for (DataCategory category : DataCategory.values()) {
      Element categoryElement = new Element(category.getXmlName());
      saveCategory(categoryElement, category);
      e.addContent(categoryElement);
    }
  }

  protected void saveCategory(Element categoryElement, DataCategory category) {
    writeAttribute(categoryElement, "enabled", enabledCategories.contains(category));
  }
}
