/*
 * Base for a configured trigger: it keeps enablement, group id and description settings plus an
 * ordered action list, saves them to XML and emits the actions into a compile context. Parent
 * settings are read and written first, then these fields and one child element per action.
 * Subclasses supply computeDescription, whose result getDescription caches until resetDescription
 * clears it.
 */
package com.zendeno.trigger;

import com.welneria.codegen.CodegenException;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.classpath.CompileContext;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.backend.MessageBundle;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class Trigger extends AbstractPathSettings
{
  public static final DescriptionType DEFAULT_DESCRIPTION_TYPE = DescriptionType.AUTOMATIC;
  public static final String DEFAULT_DESCRIPTION = "";

  private String key;
  private boolean enabled = true;
  private boolean useGroupId = false;
  private String groupId = "";
  private DescriptionType descriptionType = DEFAULT_DESCRIPTION_TYPE;
  private String manualDescription = DEFAULT_DESCRIPTION;
  private List<Action2> actions;
  /**
   * Lazily filled by getDescription in automatic mode; null means not yet computed.
   */
  private String cachedDescription = null;

  protected Trigger(String key)
  {
    this.key = key;
    actions = new ArrayList<>();
  }

  /**
   * Copies the given actions into a fresh list, so later changes to actionList do not reach this
   * trigger.
   */
  public Trigger(String key, List<Action2> actionList)
  {
    this(key);
    actions.addAll(actionList);
  }

  /**
   * None of the setters here clear the cache, so anything that changes what computeDescription
   * reads must call this to get a fresh automatic description.
   */
  public void resetDescription()
  {
    cachedDescription = null;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(final boolean enabled)
  {
    // The old value is read from the field before it is overwritten, which is why the notification
    // comes first.
    notifyBooleanChange("enabled", this.enabled, enabled);
    this.enabled = enabled;
  }

  public boolean isUseGroupId()
  {
    return useGroupId;
  }

  public void setUseGroupId(final boolean useGroupId)
  {
    notifyBooleanChange("useGroupId", this.useGroupId, useGroupId);
    this.useGroupId = useGroupId;
  }

  public String getGroupId()
  {
    return groupId;
  }

  public void setGroupId(final String groupId)
  {
    notifyStringChange("groupId", this.groupId, groupId);
    this.groupId = groupId;
  }

  public List<Action2> getActions()
  {
    return actions;
  }

  /**
   * Stores the caller's list itself; readActions later clears and refills that same list.
   */
  public void setActions(final List<Action2> actions)
  {
    this.actions = actions;
  }

  public DescriptionType getDescriptionType()
  {
    return descriptionType;
  }

  public void setDescriptionType(final DescriptionType descriptionType)
  {
    notifyChange("descriptionType", this.descriptionType, descriptionType);
    this.descriptionType = descriptionType;
  }

  public String getManualDescription()
  {
    return manualDescription;
  }

  public void setManualDescription(final String manualDescription)
  {
    notifyStringChange("manualDescription", this.manualDescription, manualDescription);
    this.manualDescription = manualDescription;
  }

  public String getKey()
  {
    return key;
  }

  @Override
  public void readSettings(final Element element)
  {
    super.readSettings(element);
    readActions(element);
  }

  @Override
  public void writeSettings(final Element element)
  {
    super.writeSettings(element);
    writeActions(element);
  }

  protected abstract String computeDescription();

  private void readActions(Element element)
  {
    // The list is emptied before anything else, so an element without an actions child leaves the
    // trigger with no actions.
    actions.clear();
    Element child = element.getChild("actions");
    if (child == null)
      return;

    enabled = readBoolean(element, "enabled", enabled);
    groupId = readString(element, "groupId", groupId);
    useGroupId = readBoolean(element, "useGroupId", useGroupId);
    descriptionType = (DescriptionType) readEnum(element, "descriptionType", descriptionType);
    manualDescription = readString(element, "manualDescription", manualDescription);

    // Children whose names match no TriggerAction key are skipped; each match gets a fresh
    // instance built by reflection, which then reads its own settings from that child.
    for (Element actionElement : child.getChildren())
    {
      TriggerAction action = TriggerAction.findByKey(actionElement.getName());
      if (action == null)
        continue;
      Action2 newAction = action.createAction();
      newAction.readSettings(actionElement);
      actions.add(newAction);
    }
  }

  private void writeActions(final Element element)
  {
    // Each call passes the value the field starts with as the value to compare against: true,
    // empty, false, AUTOMATIC and empty.
    writeBooleanIfChanged(element, "enabled", enabled, true);
    writeAttributeIfChanged(element, "groupId", groupId, "");
    writeBooleanIfChanged(element, "useGroupId", useGroupId, false);
    writeEnumIfChanged(element, "descriptionType", descriptionType, DEFAULT_DESCRIPTION_TYPE);
    writeAttributeIfChanged(element, "manualDescription", manualDescription, DEFAULT_DESCRIPTION);

    // The actions element is added even when the list is empty; each action's element is named by
    // its key so readActions can map it back through TriggerAction.findByKey.
    Element actionsElement = new Element("actions");
    for (Action2 action : actions)
    {
      final Element actionElement = new Element(action.getKey());
      action.writeSettings(actionElement);
      actionsElement.addContent(actionElement);
    }

    element.addContent(actionsElement);
  }

  public void addPropertyChangeListener(final PropertyChangeListener pcl)
  {
    addChangeListener(pcl);
  }

  public void removePropertyChangeListener(final PropertyChangeListener pcl)
  {
    removeChangeListener(pcl);
  }

  public String getDescription()
  {
    // Manual mode bypasses the cache entirely, so switching the type back to automatic reuses any
    // description cached earlier.
    if (descriptionType == DescriptionType.MANUAL)
      return manualDescription;
    if (cachedDescription == null)
    {
      cachedDescription = computeDescription();
    }
    return cachedDescription;
  }

  public Trigger copy()
  {
    return (Trigger) super.self();
  }

  public void writeTo(CompileContext context) throws IOException, CodegenException
  {
    // Actions whose exact class has no TriggerAction entry are left out; each emitted action is
    // wrapped in pushName/popName using that entry's display name.
    for (Action2 action : actions)
    {
      TriggerAction actionType = TriggerAction.findByAction(action);
      if (actionType != null)
      {
        context.pushName(actionType.toString());
        writeAction(action, context);
        context.popName();
      }
    }
  }

  protected void writeAction(final Action2 action, final CompileContext context) throws IOException, CodegenException
  {
    action.writeTo(context);
  }

  protected String getNoParametersLabel()
  {
    return "[" + MessageBundle.getMessage("trigger.no.parameters.label") + "]";
  }

  @Override
  public AbstractPathSettings self()
  {
    return copy();
  }

  @Override
  public XmlSettings createCopy()
  {
    return copy();
  }
}
